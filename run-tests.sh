#!/usr/bin/env bash
# Installs (Debian, as root) and starts what the tests need on this machine, then builds and runs all tests.
set -eu
cd "$(dirname "$0")"
PKGS="xvfb xauth fonts-dejavu-core fontconfig mariadb-server mariadb-client gocr netpbm radicale cups
 printer-driver-cups-pdf cups-bsd libreoffice-core libreoffice-writer libreoffice-calc libreoffice-draw libreoffice-base"
missing=$(for p in $PKGS; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
LOGS=$(mktemp -d)
PIDS=""
trap 'kill $PIDS 2>/dev/null || true' EXIT

# sound without a sound card: the ALSA null device
grep -qs 'type null' /etc/asound.conf || echo 'pcm.!default { type null }' > /etc/asound.conf

# display
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :99 -screen 0 1280x1024x24 >"$LOGS/xvfb.log" 2>&1 & PIDS="$PIDS $!"
	export DISPLAY=:99
fi

# MariaDB on 127.0.0.1:3306 with the test database
if ! mysqladmin ping >/dev/null 2>&1; then
	service mariadb start >"$LOGS/mariadb.log" 2>&1 || (mysqld_safe >"$LOGS/mariadb.log" 2>&1 &)
	for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS lanrerel_test;
CREATE USER IF NOT EXISTS 'lanrerel'@'localhost' IDENTIFIED BY 'lanrerel';
CREATE USER IF NOT EXISTS 'lanrerel'@'127.0.0.1' IDENTIFIED BY 'lanrerel';
GRANT ALL ON *.* TO 'lanrerel'@'localhost';
GRANT ALL ON *.* TO 'lanrerel'@'127.0.0.1';
SQL

# CalDAV/CardDAV: Radicale on 127.0.0.1:5232
if ! (exec 3<>/dev/tcp/127.0.0.1/5232) 2>/dev/null; then
	radicale --server-hosts 127.0.0.1:5232 --auth-type none --storage-filesystem-folder "$LOGS/radicale" \
		>"$LOGS/radicale.log" 2>&1 & PIDS="$PIDS $!"
fi

# a printer that writes PDF files (cups-pdf), the default printer
if ! lpstat -r >/dev/null 2>&1 || lpstat -r | grep -q not; then
	(service cups start || cupsd) >"$LOGS/cups.log" 2>&1 || true
	sleep 2
fi
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd || true
lpadmin -d PDF || true

mvn -B test
