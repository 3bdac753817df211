package com.prinovik.mp3joiner.fmpegmediaconverter;

public class ShellUtils {

    /**
     * Told of a program run: its process once started, each line it prints and its exit value.
     */
    public interface ShellCallback {
        void onStartProcess(Process process);

        void shellOut(String line);

        void processComplete(int exitValue);
    }
}
