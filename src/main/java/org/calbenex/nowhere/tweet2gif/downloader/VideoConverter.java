/*
 * Runs the ffmpeg binary found in nativeLibraryDir as a child process to join video pieces into
 * one file or to turn a video into a GIF in one or two passes. Each public conversion method first
 * calls init, builds an argument list with the output path last, and hands it to run_ffmpeg, which
 * polls the process until it exits or a size-based timeout kills it, then gathers its output into
 * outputMsg. The outcome is the boolean result, with the cause kept in error and ffmpeg's text in
 * getErrorExtra. stop() may be called from another thread and kills the running process, and every
 * exit path of the public methods reports progress 100.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VideoConverter {
	private int slowFactor; //scales the ffmpeg timeouts
	private int error; //0=OK, 1=timeout, 2=temp file error, 3=cancelled, 4=bad output
	private volatile boolean stop; //set by stop() from another thread
	/**
	 * The process started most recently by run_ffmpeg; stop() reads it from another thread to kill
	 * it, and it is not cleared when the process ends.
	 */
	private Process ffmpegProc;
	private String nativeLibraryDir;
	/**
	 * Holds ffmpeg's merged output and, on a temp file failure, the exception text; init replaces
	 * it, so getErrorExtra shows only the latest call.
	 */
	private StringBuilder outputMsg;
	/**
	 * When enabled, tuneFps is passed as the -r rate to both GIF methods but not to
	 * combine_video_pieces.
	 */
	private boolean isTuneFpsEnabled;
	private int tuneFps;
	private Hooks hooks;
			  
	/**
	 * Both methods default to doing nothing, so a caller overrides only the ones it needs.
	 */
	public interface Hooks {
		default void debugRemoteHook(String text) {};
		default void notifyProgressHook(int progress) {};
	}
			  
	public VideoConverter(String nativeLibraryDir, int slowFactor, boolean isTuneFpsEnabled, int tuneFps) {
		this.nativeLibraryDir = nativeLibraryDir;
		this.slowFactor = slowFactor;
		this.isTuneFpsEnabled = isTuneFpsEnabled;
		this.tuneFps = tuneFps;
		this.hooks = new Hooks(){}; //initialize to no-op hooks 
		this.init();
	}
	
	/**
	 * Each public method calls this first, so a stop() issued before a conversion starts is
	 * forgotten.
	 */
	private void init() {
		this.stop = false;
		this.outputMsg = new StringBuilder();
		this.error = 0; //normal
	}
	
	public int getError() {
		return this.error;
	}
	
	public String getErrorExtra(){
		return outputMsg.toString();
	}
	
	/**
	 * Only convert_to_gif_2pass reads the flag, after pass 1, to skip pass 2; elsewhere the killed
	 * process just ends the polling loop and the output size check decides the result.
	 */
	public void stop() {
		this.stop  = true;
		if (this.ffmpegProc != null) {
			try {
				hooks.debugRemoteHook("Killing ffmpeg (by user)");
				this.ffmpegProc.destroy();
			} catch (Exception e) { /*ignore*/ }
		}
	}
	
	public void setHooks(Hooks h) {
		hooks = h;
	}

	//run ffmpeg(via external process)
	private boolean run_ffmpeg(List<String> args, int timeoutSec) {
		// Only the timeout path returns false; a failed start, an exception while waiting or a
		// nonzero exit code still return true, so callers judge success by the output file's size.
		List<String> commandToExecute = new ArrayList<String>();
		commandToExecute.add(nativeLibraryDir + "/libffmpeg.so");
		commandToExecute.addAll(args);
		ProcessBuilder processBuilder = new ProcessBuilder(commandToExecute);
		
		//merge stderr into stdout
		processBuilder.redirectErrorStream(true);
		
		try {
			this.ffmpegProc = processBuilder.start();
			// Long arithmetic keeps the deadline exact, e.g. 70 s gives a deadline 70000 ms after
			// start.
			long timeout = System.currentTimeMillis() + timeoutSec*1000L;
			
			// Output is read only once the process has exited, checking every 100 ms.
			while(isAlive(this.ffmpegProc)) {
				Thread.sleep(100);
				
				//timeout?
				if (System.currentTimeMillis() > timeout) {
					hooks.debugRemoteHook("Killing ffmpeg (timeout)");
					this.ffmpegProc.destroy(); 
					return false;
				}
			}
			InputStream inputStream = this.ffmpegProc.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			// readLine strips line breaks, so the collected lines run together.
			while ((line = reader.readLine())!= null) {
				outputMsg.append(line);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public boolean combine_video_pieces(ArrayList<String> videoPieceNames, File videoDestFileName, boolean reCodeAudio) {
		this.init(); //reset state for successive calls on the same object
		// An empty or null piece list is reported as bad output, error 4.
		if ((videoPieceNames == null) || (videoPieceNames.size() == 0)) {
			hooks.debugRemoteHook("  No parameters!");
			this.error = 4;
			hooks.notifyProgressHook(100);
			return false;
		}
		
		//if destfile exists, delete it.
		if (videoDestFileName.exists()) {
			// Removing an old file first keeps the later length check from seeing a result left by
			// an earlier run.
			videoDestFileName.delete();
		}

		//timeout grows with the number of pieces
		int waittimeSec = videoPieceNames.size()*5*slowFactor + 40;
		
		List<String> args = new ArrayList<String>();
		args.add("-v");    //print only errors
		args.add("error");
		args.add("-y");    //Overwrite output files without asking.
		args.add("-i");
		// Pieces a.ts and b.ts become the single input "concat:a.ts|b.ts".
		args.add("concat:" + strJoin(videoPieceNames,"|"));
		// True copies both streams unchanged; false lets ffmpeg re-encode with video quality 0.
		if (reCodeAudio) { 
			args.add("-c:v"); args.add("copy"); //do not recompress
			args.add("-c:a"); args.add("copy"); //do not recompress
		} else { 
			args.add("-q:v"); args.add("0");    // + best quality
		}
		args.add(videoDestFileName.getAbsolutePath()); //MUST go at the end
		
		hooks.debugRemoteHook("  Starting concat (" + waittimeSec + " sec)... " + args.toString());
		
		if (!run_ffmpeg(args, waittimeSec)) {
			hooks.debugRemoteHook("  Video concat timed out!");
			hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
			this.error = 1; //timeout
			hooks.notifyProgressHook(100);
			return false;
		}
		
		// A missing file also has length 0, so this catches both no file and an empty one.
		if (videoDestFileName.length() <= 0) {
			hooks.debugRemoteHook("  Video concat produced 0 bytes");
			hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
			this.error = 4; //error
			hooks.notifyProgressHook(100);
			return false;
		}
		
		hooks.debugRemoteHook("  Video concat produced " + videoDestFileName.length() + " bytes");
		hooks.notifyProgressHook(100);
		return true;
	}
	
	public boolean convert_to_gif_1pass(File videoInputFileName, File videoDestFileName) {
		this.init();
		
		//in case file exists, delete it.
		if (videoDestFileName.exists()) {
			videoDestFileName.delete();
		}
	
		//timeout grows with the input size
		int waittimeSec = (int) videoInputFileName.length() / 100000 * 5 * slowFactor + 40;

		List<String> args = new ArrayList<String>();
		args.add("-v");    //print only errors
		args.add("error");
		args.add("-y");    //Overwrite output files without asking.
		args.add("-i");
		args.add(videoInputFileName.getAbsolutePath());
		if (isTuneFpsEnabled) {
			args.add("-r");
			args.add(String.valueOf(tuneFps));
		}
		args.add(videoDestFileName.getAbsolutePath()); //MUST go at the end

		hooks.debugRemoteHook("  running single_pass (" + waittimeSec + " sec) with args: " + args.toString());
		
		if (!run_ffmpeg(args, waittimeSec)) {
			hooks.debugRemoteHook("  single_pass timed out!");
			hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
			this.error = 1; //timeout
			hooks.notifyProgressHook(100);
			return false;
		}
		
		if (videoDestFileName.length() <= 1500) { //too small to be a valid result
			hooks.debugRemoteHook("  single_pass produced " + videoDestFileName.length() + " bytes (ERROR)");
			hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
			this.error = 4; //error
			hooks.notifyProgressHook(100);
			return false;
		}
		
		hooks.debugRemoteHook("  single_pass produced " + videoDestFileName.length() + " bytes");
		hooks.notifyProgressHook(100);
		return true;
	}
	
	public boolean convert_to_gif_2pass(File videoInputFileName, File videoDestFileName) {
		this.init();
		
		File paletteTmpFile;
		try {
			// createTempFile makes an empty file; it is deleted next so only its unique path is
			// kept for ffmpeg to write the palette into.
			paletteTmpFile = File.createTempFile("paletefile", ".png");
		} catch (IOException e) {
			hooks.debugRemoteHook("  could not create temp palete file");
			this.outputMsg.append(e.toString());
			this.error = 2;
			hooks.notifyProgressHook(100);
			return false;
		}
		if (paletteTmpFile.exists()) {
			paletteTmpFile.delete();
		}
		
		//in case file exists, delete it.
		if (videoDestFileName.exists()) {
			videoDestFileName.delete();
		}
	
		//timeout grows with the input size
		int waittimeSec = (int) videoInputFileName.length() / 100000 * 5 * slowFactor + 40;

		List<String> args = new ArrayList<String>();
		args.add("-v");    //print only errors
		args.add("error");
		args.add("-y");    //Overwrite output files without asking.
		args.add("-i");
		args.add(videoInputFileName.getAbsolutePath());
		if (isTuneFpsEnabled) {
			args.add("-r");
			args.add(String.valueOf(tuneFps));
		}
		args.add("-vf"); 
		// Pass 1 writes a palette image built from the input's colours.
		args.add("palettegen");
		args.add(paletteTmpFile.getAbsolutePath()); //MUST go at the end

		hooks.debugRemoteHook("  running pass_1 (" + waittimeSec + " sec) with args: " + args.toString());
		
		if (!run_ffmpeg(args, waittimeSec)) {
			hooks.debugRemoteHook("  pass_1 timed out!");
			hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
			this.error = 1; //timeout
			if (paletteTmpFile.exists()) {
				paletteTmpFile.delete();
			}
			hooks.notifyProgressHook(100);
			return false;
		}
		
		// This is the only place the stop flag is checked, so a cancel during pass 1 skips pass 2
		// and is reported as error 3.
		if (this.stop) {
			this.error = 3; //canceled by user
			if (paletteTmpFile.exists()) {
				paletteTmpFile.delete();
			}
			hooks.notifyProgressHook(100);
			return false;
		}
		
		// Pass 1 counts as 40 percent of the work.
		hooks.notifyProgressHook(40);
		args.clear();

		args.add("-v");    //print only errors
		args.add("error");
		args.add("-y");    //Overwrite output files without asking.
		args.add("-i"); args.add(videoInputFileName.getAbsolutePath());	
		// The palette file is the second input, and paletteuse maps the video frames onto it.
		args.add("-i"); args.add(paletteTmpFile.getAbsolutePath());
		if (isTuneFpsEnabled) {
			args.add("-r");
			args.add(String.valueOf(tuneFps));
		}
		args.add("-lavfi"); args.add("paletteuse");
		args.add(videoDestFileName.getAbsolutePath()); //MUST go at the end

		hooks.debugRemoteHook("  running pass_2 (" + waittimeSec + " sec) with args: " + args.toString());
		
		// Pass 2 gets the same waittimeSec as pass 1, so the whole conversion can take up to twice
		// that.
		if (!run_ffmpeg(args, waittimeSec)) {
			hooks.debugRemoteHook("  pass_2 timed out!");
			hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
			this.error = 1; //timeout
			if (paletteTmpFile.exists()) {
				paletteTmpFile.delete();
			}
			hooks.notifyProgressHook(100);
			return false;
		} else {
			if (videoDestFileName.length() <= 1500) { //too small to be a valid result
				hooks.debugRemoteHook("  pass_2 produced " + videoDestFileName.length() + " bytes (ERROR)");
				hooks.debugRemoteHook("  ffmpeg output: " + this.outputMsg.toString());
				this.error = 4; //error
				if (paletteTmpFile.exists()) {
					paletteTmpFile.delete();
				}	
				hooks.notifyProgressHook(100);
				return false;
			}
		}
		// The palette file is removed on this path as on every earlier exit after it was created.
		if (paletteTmpFile.exists()) {
			paletteTmpFile.delete();
		}	
		hooks.debugRemoteHook("  pass_2 produced " + videoDestFileName.length() + " bytes");
		hooks.notifyProgressHook(100);
		return true;
	}	
	
	/**
	 * Joins with the separator only between items, e.g. ["a","b"] with "|" gives "a|b".
	 */
	private static String strJoin(ArrayList<String> aArr, String sSep) {
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0, il = aArr.size(); i < il; i++) {
			if (i > 0)
				sbStr.append(sSep);
			sbStr.append(aArr.get(i));
		}
		return sbStr.toString();
	}
	
	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, which is
	 * read here as alive.
	 */
	private static boolean isAlive(Process p) {
		  try
		  {
		    p.exitValue();
		    return false;
		  } catch(IllegalThreadStateException e) {
		    return true;
		  }
	}

}
