package com.bridevan.paw;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class ShellFileStats {

    // The folder is passed to the shell as $1 so that its name is never parsed as script
    static int countFiles(String dir, String extensions) {
        // -1 is returned on any failure, including no output from the shell, since
        // Integer.valueOf(null) throws.
        int fileCount = -1;
        try {
            String shellCommand = "ls -1 \"$1\" | wc -l";
            if (extensions != null && !extensions.equals("")) {
                shellCommand = "ls -1 \"$1\"/*.{" + extensions + "} | wc -l";
            }
            // The "sh" after the script fills $0, so dir becomes $1.
            String[] shellScript = new String[]{"sh", "-c", shellCommand, "sh", String.valueOf(dir)};
            Process p = Runtime.getRuntime().exec(shellScript);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = in.readLine();
            in.close();
            fileCount = Integer.valueOf(line);
        } catch (Exception ex) {
        }
        return fileCount;
    }

    // Returns the total file size in bytes of a folder using an array (by extension)
    static long totalFileSize(String dir, String[] extArray) {
        long fileSize = -1;
        // A null array returns -1 without running anything. Any failure inside the try also leaves
        // -1.
        if (extArray == null) return fileSize;
        try {
            String shellCommand;
            if (extArray.length == 1) {
                // -maxdepth 1 counts only files directly in dir, and -iname ignores case. Sizes
                // 120 and 45 print "120+45+", and the trailing echo makes "120+45+0" for bc,
                // giving 165.
                shellCommand = "{ find \"$1\" -maxdepth 1 -type f -iname \"*" + extArray[0] + "\" -printf \"%s+\"; echo 0; } | bc"; // echo 0 closes the trailing '+' character
            } else {  // Name tests joined with -o
                String extString = "";
                for (String s : extArray) {
                    if (extString.equals("")) {
                        extString = " -iname \"*" + s + "\"";
                    } else extString += " -o" + " -iname \"*" + s + "\"";
                }
                // The escaped parentheses group the -o alternatives, so -type f applies to every
                // name test and not only the first.
                shellCommand = "{ find \"$1\" -maxdepth 1 -type f \\(" + extString + " \\) -printf \"%s+\"; echo 0; } | bc"; // echo 0 closes the trailing '+' character
            }
            String[] shellScript = new String[]{"sh", "-c", shellCommand, "sh", String.valueOf(dir)};
            Process p = Runtime.getRuntime().exec(shellScript);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String result = in.readLine();
            in.close();
            fileSize = Long.valueOf(result);
        } catch (Exception ex) {
        }
        return fileSize;
    }
}
