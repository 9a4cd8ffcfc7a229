#!/usr/bin/env python3
"""Recomputes the marked list of not-yet-building sources in pom.xml: javac over all sources, drop the
files with errors, repeat until the rest compiles; then writes the dropped files between the markers."""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.abspath(__file__))
MAIN = "src/main/java/"
BEGIN, END = "(begin) -->", "<!-- NOT YET BUILT (end)"

def sources(folder):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(os.path.join(ROOT, folder)) for f in fs if f.endswith(".java"))

out = tempfile.mkdtemp()
subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(ROOT, "pom.xml"), "dependency:build-classpath",
                "-Dmdep.outputFile=" + out + "/cp", "-Dmdep.includeScope=compile"], check=True)
cp = open(out + "/cp").read().strip()
files, stubs = set(sources(MAIN)), sources("stubs")
while True:
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-encoding", "UTF-8", "-proc:none", "-d", out, "-cp", cp]
                       + sorted(files) + stubs, capture_output=True, text=True)
    bad = {os.path.join(ROOT, m) if not m.startswith("/") else m for m in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M)}
    if r.returncode == 0:
        break
    if not bad & files:
        sys.exit("stubs/ does not compile:\n" + r.stderr[:5000])
    files -= bad
left = sorted(os.path.relpath(f, os.path.join(ROOT, MAIN)) for f in set(sources(MAIN)) - files)
pom = open(os.path.join(ROOT, "pom.xml")).read()
a, b = pom.index(BEGIN) + len(BEGIN), pom.index(END)
pom = pom[:a] + "\n" + "".join(f"            <exclude>{f}</exclude>\n" for f in left) + "            " + pom[b:]
open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
print(f"{len(left)} of {len(sources(MAIN))} sources not yet built")
