/*
 * Holds a MIB table's columns as name/OID pairs: each addOID call appends to the index-ordered
 * list and maps the OID to its name, so callers can walk columns by position or resolve a name
 * from a returned OID.
 */
package com.selnenia.snmp.collector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Table in MIB
 *
 */
public class SnmpTable {
    String TableName            = "";
    ArrayList oidList           = null;
    HashMap nameMap             = null;
    String whereClause          = "";
    String ifClause             = "";
    SnmpTable() {
        oidList = new ArrayList();
        nameMap = new HashMap();
    }
    public void addOID(String name, String oid) {
        Attr attr = new Attr(name, oid);
        oidList.add(attr);
        nameMap.put(oid, name);
    }

    public void addOID(Attr attr) {
        oidList.add(attr);
        nameMap.put(attr.oid, attr.name);
    }

    public int getSize() {
        return oidList.size();
    }

    /**
     * The index must lie in 0..getSize()-1, or ArrayList throws IndexOutOfBoundsException.
     */
    public String getName(int index) {
        Attr attr = (Attr) oidList.get(index);
        return attr.name;
    }

    public String getOid(int index) {
        Attr attr = (Attr) oidList.get(index);
        return attr.oid;
    }
    /**
     * Returns null for unknown OIDs.
     */
    public String getName(String oid) {
        return (String) nameMap.get(oid);
    }

}
