/*
 * Runs a single command line through a su shell and returns its standard output. shellCommand
 * writes the command and then exit to the shell's input, reads lines until the stream ends, then
 * waits for the process. Output lines are joined without separators. On any exception it prints a
 * message and returns whatever was read before the failure.
 */
package com.solbetor.system;

import android.os.Debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CADBInterface
{

    public static void InitADB()
    {
        if ( Debug.isDebuggerConnected() == true )
        {
        }
    }

    private static String shellCommand( String szCommand )
    {
        Runtime runtime = Runtime.getRuntime();

        String szResult = "";
        try
        {
            String cmdBecomeSu = "su"; //It is on shell that we enter this command to be su
            // If su cannot be started, the exception is caught below and the empty result is
            // returned.
            Process process = runtime.exec(cmdBecomeSu);

            OutputStreamWriter out = new OutputStreamWriter(process.getOutputStream());
            out.write( szCommand );
            out.write("\n");
            out.flush();

            // Sending exit makes the shell close its output, so readLine eventually returns null
            // and the loop can end.
            out.write("exit\n");
            out.flush();

            // Output is read before waiting for the exit, so a full pipe cannot block the shell.
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while(true)
            {
                String szReadInput = in.readLine();
                if (szReadInput == null)
                    break;

                System.out.println(szReadInput);
                // Line breaks are dropped, so lines "a" and "b" become "ab".
                szResult += szReadInput;
            }

            // The exit code only decides what gets printed; the collected output is returned
            // either way.
            int iResult = process.waitFor();
            if ( iResult == 0 )
                System.out.println("Debug Successfully to su");
        }
        catch(Exception e)
        {
            System.err.println("Debug Fails to su");
        }

        return szResult;
    }
}
