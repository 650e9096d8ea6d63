package com.ibm.jsse2;

/*
 * A TLS record, as read or written by the record layer.
 */
interface Record {
}
