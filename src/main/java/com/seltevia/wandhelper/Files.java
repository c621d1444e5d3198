package com.seltevia.wandhelper;

/**
 * One recorded file: name, folder path (ending with a separator), length in seconds, size in
 * bytes, and the multi-select check.
 */
public class Files {
    private String name;
    private String path;
    private int length;
    private long size;
    private boolean check;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
