/*
 * Plain holder for a file entry's id, path, name and flags.
 */
package com.bridevan.paw;

public class SendRecord
{
    public int id;
    public String path;
    public String name;
    public Boolean checked;
    public Boolean hidden;
    public Boolean selected;
}
