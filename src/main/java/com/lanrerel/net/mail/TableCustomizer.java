/*
 * Personalises emails from an in-memory map of recipient address to placeholder values.
 * individualizeEmail looks up the bare address and replaces each ${key} in the text and HTML
 * bodies with its value. createTableModel lays the same map out as a Swing table, with the address
 * as the first column and one column for every key found in any row.
 */
package com.lanrerel.net.mail;

import com.lanrerel.db.DatabaseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class TableCustomizer implements EmailCustomizer {

    /**
     * Keys are address strings that must match InternetAddress.getAddress exactly, case included.
     */
    protected Map<String, Map<String, String>> map;

    public TableCustomizer(Map<String, Map<String, String>> map) {
        this.map = map;
    }

    public boolean individualizeEmail(Email email, InternetAddress address) throws DatabaseException {
        Map<String, String> props = map.get(address.getAddress());
        if (props == null) {
            return false;
        }
        customizeReplacement(email, address, props);
        return true;
    }

    protected void customizeReplacement(Email email, InternetAddress address, Map<String, String> params) {
        // A null map leaves the email unchanged. A null value inside the map replaces its
        // placeholder with an empty string.
        if (params == null) {
            return;
        }
        for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            String value = params.get(key);
            key = "${" + key + "}";
            email.setTextMessage(email.getTextMessage().replace(key, value == null ? "" : value));
            if (email.getHtmlMessage() != null) {
                email.setHtmlMessage(email.getHtmlMessage().replace(key, value == null ? "" : value));
            }
        }
    }

    public String[] getAddresses() {
        // The order is whatever the map's key set gives.
        return map.keySet().toArray(new String[map.size()]);
    }

    public InternetAddress[] getInternetAddresses() throws AddressException {
        String[] names = getAddresses();
        ArrayList<InternetAddress> list = new ArrayList<InternetAddress>(names.length);
        for (String n : names) {
            list.add(new InternetAddress(n));
        }
        return list.toArray(new InternetAddress[list.size()]);
    }

    public TableModel createTableModel() {
        // The header is the union of every row's keys. Because it is a HashSet, the order of the
        // value columns is unspecified.
        Set<String> header = new HashSet<String>();
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        ArrayList<String> addresses = new ArrayList<String>();
        // list and addresses are filled in the same pass, so index r in both refers to the same
        // entry.
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            Map<String, String> param = entry.getValue();
            list.add(param);
            addresses.add(entry.getKey());
            for (String key : param.keySet()) {
                header.add(key);
            }
        }
        // One extra column holds the address. For rows {name, city} and {name}, the columns are
        // InternetAddress plus name and city, and the second row's city cell is null.
        Object[] columnNames = new Object[header.size() + 1];
        columnNames[0] = "InternetAddress";
        Iterator<?> i = header.iterator();
        for (int n = 1; n < columnNames.length; n++) {
            assert i.hasNext();
            columnNames[n] = i.next();
        }
        assert !i.hasNext();
        Object[][] data = new Object[map.size()][header.size() + 1];
        for (int row = 0; row < data.length; row++) {
            for (int column = 0; column < columnNames.length; column++) {
                // Column 0 is the row's address; every other cell is looked up by column name in
                // that row's map. A key missing there gives a null cell.
                data[row][column] = column == 0 ? addresses.get(row) : (list.get(row).get(columnNames[column]));
            }
        }
        return new DefaultTableModel(data, columnNames);
    }
}
