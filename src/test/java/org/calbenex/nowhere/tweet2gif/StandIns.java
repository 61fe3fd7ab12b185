package org.calbenex.nowhere.tweet2gif;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.TwitterStandIn;

/**
 * One Twitter stand-in for the test JVM, on media made with ffmpeg: video tweet 100, GIF tweet
 * 200, video tweet 300 of noise (whose GIF is over 1 MB), the direct link file clip.mp4, the short
 * link t.co/abc to tweet 100 (t.co/relative to it by a relative location, t.co/loop to itself), and
 * the tweets of the regression testing screen.
 */
public class StandIns {
    private static TwitterStandIn twitter;

    public static synchronized TwitterStandIn twitter() throws Exception {
        if (twitter == null) {
            File media = new File("target/test-media").getAbsoluteFile();
            if (!new File(media, "shortlinks.txt").isFile()) {
                media.mkdirs();
                ffmpeg(media, "-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-t", "2",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "100.mp4");
                ffmpeg(media, "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10", "-t", "1", "200.gif");
                ffmpeg(media, "-f", "lavfi", "-i", "nullsrc=size=480x270:rate=10,geq=random(1)*255:128:128", "-t",
                        "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "300.mp4");
                for (String name : new String[]{"clip.mp4", "998976946909401088.mp4", "643069534773968897.mp4",
                        "646367201612722177.mp4", "642545154184847360.mp4", "646511598727663620.mp4",
                        "746659225485611008.mp4"}) {
                    Files.copy(new File(media, "100.mp4").toPath(), new File(media, name).toPath());
                }
                for (String name : new String[]{"743242949660553218.gif", "740442627988815872.gif",
                        "856541310567817216.gif", "che-cosa-farai-a-san-valentino.gif"}) {
                    Files.copy(new File(media, "200.gif").toPath(), new File(media, name).toPath());
                }
            }
            Files.write(new File(media, "shortlinks.txt").toPath(), ("abc https://twitter.com/someone/status/100\n"
                    + "eNDpgBMBxX https://twitter.com/someone/status/998976946909401088\n"
                    + "relative /abc\nloop https://t.co/loop\n").getBytes());
            twitter = new TwitterStandIn(media, 0, new File("target/test-stand-in").getAbsoluteFile());
            twitter.useAsProxy();
        }
        return twitter;
    }

    /** Points the remote config stand-in at a file holding these lines (Java properties). */
    static void remoteConfig(String lines) throws IOException {
        File file = File.createTempFile("remote", ".properties");
        Files.write(file.toPath(), lines.getBytes());
        System.setProperty("firebase.remoteconfig.file", file.getPath());
    }

    /** "WxH" of a video or GIF file. */
    static String size(File file) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=s=x:p=0", file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    static void ffmpeg(File dir, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "error";
        command[3] = "-y";
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed");
        }
    }
}
