/*
 * Keeps name/OID pairs in two views, both filled by addOID: an insertion-ordered list read by
 * index through getSize, getName(int) and getOid(int), and an OID-to-name map read by
 * getName(String).
 */
package com.selnenia.snmp.collector;

import java.util.ArrayList;
import java.util.HashMap;

public class SnmpOIDs {
    String GroupName            = "";
    ArrayList oidList           = null;
    HashMap nameMap             = null;
    String whereClause          = "";
    String ifClause             = "";
    SnmpOIDs() {
        oidList = new ArrayList();
        nameMap = new HashMap();
    }
    public void addOID(String name, String oid) {
        Attr attr = new Attr(name, oid);
        oidList.add(attr);
        // A repeated OID adds a second list entry, while the map keeps only the latest name.
        nameMap.put(oid, name);
    }

    public void addOID(Attr attr) {
        oidList.add(attr);
        nameMap.put(attr.oid, attr.name);
    }

    public int getSize() {
        return oidList.size();
    }

    public String getName(int index) {
        Attr attr = (Attr) oidList.get(index);
        return attr.name;
    }

    public String getOid(int index) {
        Attr attr = (Attr) oidList.get(index);
        return attr.oid;
    }
    public String getName(String oid) {
        // Returns null for an OID that was never added.
        return (String) nameMap.get(oid);
    }



}
