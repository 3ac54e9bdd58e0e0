/*
 * Small file helpers that read a whole file into a string and write a string to a file only while
 * the file holds nothing.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.services.SentrySender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

public class FileManageUtil {

    /**
     * Returns "" for a missing or zero-length file and after an I/O error, which is reported and
     * printed.
     */
    private static String readFileData(String filePath) {
        String content = "";
        try {
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                content = readAll(br);
            }
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            e.printStackTrace();
        }
        return content;
    }

    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Parent directories and the file are created first. Data plus a line separator is written
     * only when the file is empty, so existing content is never overwritten. Returns false only
     * after an IOException.
     */
    public static boolean writeDataToFile(File file, String data) {
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            if (file.length() == 0) {
                try (PrintWriter out = new PrintWriter(file)) {
                    out.println(data);
                }
            }
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
