/*
 * Configures an audio codec by running amixer command lines in a root shell, starting a new su
 * process for each command. ProcessRegisters decodes a count followed by that many register/value
 * int pairs from an HLMessage and writes each one, in arrival order, through SetRegister. InitDSP
 * issues a fixed sequence of named mixer settings. Errors are only printed, so callers get no
 * result, and a failed command leaves earlier ones applied.
 */
package com.solbetor.sound;

import com.solbetor.communication.HLMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CAlsaInterface
{
    public static void ProcessRegisters(HLMessage pMsg)
    {
        // reads codec register/value pairs from the message
        int iN = pMsg.getInt();
        // A zero or negative count reads nothing more; otherwise the message must hold 2*iN ints
        // after the count, so a count of 2 consumes five ints in total.
        for (int i = 0; i<iN; i++)
        {
            int iReg = pMsg.getInt();
            int iVal = pMsg.getInt();
            SetRegister(iReg,iVal);
        }
    }

    public static void SetRegister(int iReg, int iVal)
    {
        // Example: register 5 with value 10 gives a command ending in "index=0 5,10".
        String szCmd = "alsa_amixer cset iface=MIXER,name=\"Register Control\",index=0 "+Integer.toString(iReg)+","+Integer.toString(iVal);
        shellCommand(szCmd);
    }

    public static void InitDSP()
    {
        int iMode = 0;
        // The settings are sent in the listed order, and each waits for its own shell to exit
        // before the next starts.
        switch (iMode)
        {
            case 0 : shellCommand("alsa_amixer cset name=\"IF2 ADC L Mux\" \"TxDP\"");
                     shellCommand("alsa_amixer cset name=\"IF2 ADC R Mux\" \"TxDP\"");
                     shellCommand("alsa_amixer cset name=\"IN1 Boost\" 1");
                     shellCommand("alsa_amixer cset name=\"IN2 Boost\" 5");
                     shellCommand("alsa_amixer cset name=\"ADC Capture Volume\" 47");
                     shellCommand("alsa_amixer cset name=\"Mono ADC Capture Volume\" 47");
                     shellCommand("alsa_amixer cset name=\"Stereo ADC2 Mux\" \"DIG MIX\"");
                     shellCommand("alsa_amixer cset name=\"Mono ADC L2 Mux\" \"DMIC L1\"");
                     shellCommand("alsa_amixer cset name=\"Mono ADC R2 Mux\" \"DMIC R1\"");
                     shellCommand("alsa_amixer cset name=\"Mono DAC MIXL DAC L1 Switch\" 0");
                     shellCommand("alsa_amixer cset name=\"Mono DAC MIXR DAC R1 Switch\" 0");
                     shellCommand("alsa_amixer cset name=\"DAC L2 Mux\" \"IF2\"");
                     shellCommand("alsa_amixer cset name=\"DAC R2 Mux\" \"IF2\"");
                     shellCommand("alsa_amixer cset name=\"DSP Function Switch\" 1");
                     break;
            case 1 : shellCommand("alsa_amixer cset name=\"IF2 ADC L Mux\" \"TxDP\"");
                     shellCommand("alsa_amixer cset name=\"IF2 ADC R Mux\" \"TxDP\"");
                     shellCommand("alsa_amixer cset name=\"IN1 Boost\" 3");
                     shellCommand("alsa_amixer cset name=\"IN2 Boost\" 3");
                     shellCommand("alsa_amixer cset name=\"ADC Capture Volume\" 63");
                     shellCommand("\talsa_amixer cset name=\"Mono ADC Capture Volume\" 79");
                     shellCommand("alsa_amixer cset name=\"Stereo ADC2 Mux\" \"DMIC1\"");
                     shellCommand("alsa_amixer cset name=\"Mono ADC L2 Mux\" \"DMIC L2\"");
                     shellCommand("alsa_amixer cset name=\"Mono ADC R2 Mux\" \"DMIC R2\"");
                     shellCommand("alsa_amixer cset name=\"Mono DAC MIXL DAC L1 Switch\" 1");
                     shellCommand("alsa_amixer cset name=\"Mono DAC MIXR DAC R1 Switch\" 1");
                     shellCommand("alsa_amixer cset name=\"DAC L2 Mux\" \"TxDC\"");
                     shellCommand("alsa_amixer cset name=\"DAC R2 Mux\" \"TxDC\"");
                     shellCommand("alsa_amixer cset name=\"DSP Function Switch\" \"HFBF\"");
                     break;
            default: break;
        }
    }

    private static void shellCommand(String command){
        Runtime runtime = Runtime.getRuntime();
        try {
	           // Do it using a process ----------------------------------------
                Process runsum = runtime.exec("su");
                // The command and then exit go to the shell's standard input, so the shell runs
                // the command and quits, which lets waitFor return.
                OutputStreamWriter out = new OutputStreamWriter(runsum.getOutputStream());
                out.write(command);
                out.write("\n");
                out.flush();

                out.write("exit\n");
                out.flush();
                
                // A non-zero exit prints nothing, and the exit status is never returned.
                if (runsum.waitFor() == 0) {
                	System.out.println("Debug Successfully to su");
                }
                // drain the process output
                BufferedReader in = new BufferedReader(new InputStreamReader(runsum.getInputStream()));
                String szReadInput = null;
                // Lines are read until end of stream and thrown away, so the command's output
                // never reaches the caller.
                while((szReadInput = in.readLine()) != null)
                {
                }
	    } catch (Exception e) {
	        // Any exception, including failure to start su or an interrupted wait, lands here and
	        // that command is skipped.
	        System.err.println( "Debug Fails to su" );
	    }
	}
}
