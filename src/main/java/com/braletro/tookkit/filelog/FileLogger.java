/*
 * Creates dotpixel.log in the app's files directory, replacing earlier content, and writes the
 * opening of a JSON action array; setIdentify only stores a string.
 */
package com.braletro.tookkit.filelog;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger {

    private OutputStreamWriter writer;
    private String logPath;
    private String identify;


    public void open(Context context) {
        File filePath = context.getFilesDir();
        File file = new File(filePath, "dotpixel.log");
        logPath = file.getAbsolutePath();

        try {
            // If the file already exists this returns false, and the stream below still truncates
            // it.
            file.createNewFile();
            FileOutputStream output = new FileOutputStream(file);
            writer = new OutputStreamWriter(output);

            writer.write("{\"action\":[");


        } catch (IOException e) {
            // On failure writer stays null while logPath is already set.
            e.printStackTrace();
        }


    }
public void setIdentify(String identify){
    this.identify = identify;
}

}
