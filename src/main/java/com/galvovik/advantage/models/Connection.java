/*
 * Wraps a connection-type string; a null argument leaves the field at "", so it is never null
 * right after construction.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Connection {

    @Label(name = "connection")
    public String connection = "";

    public Connection(String connectiontype) {
        if(connectiontype != null) {
            this.connection = connectiontype;
        }
    }
}
