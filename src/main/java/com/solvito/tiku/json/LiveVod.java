package com.solvito.tiku.json;

/**
 * A recorded lesson's row in the app's database. Empty strings mean nothing is recorded yet.
 */
public class LiveVod {
    public String status = "";
    public String localPath = "";
}
