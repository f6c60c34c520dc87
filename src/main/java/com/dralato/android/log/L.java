/*
 * Static logging facade that heads each message with a configured oid and the calling class and
 * method. Every level method funnels into log, which writes to logcat at that level and queues the
 * text when enabled. After init, one Sender thread drains the queue: it sends each message in
 * 12-byte-header UDP pieces to every host, and also over TCP when that is on and an endpoint is
 * set. Configuration sits in static volatile fields that setters may change while the sender runs.
 * Messages logged before init reach only logcat.
 */
package com.dralato.android.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class L {

    private volatile static boolean inited = false;

    /**
     * Kept non-null, since log passes it to the StringBuilder constructor, which needs a string.
     */
    private volatile static String oid = "";
    private volatile static String[] hostArr;
    private volatile static int port;
    private volatile static String tcpHost;
    private volatile static int tcpPort;
    private volatile static boolean enable = false;
    private volatile static boolean tcpEnable = false;
    private static BlockingQueue<String> queue;

    private final static int UDP_MAX_LENGTH = 8192;
    private final static int UDP_HEAD_LENGTH = 12;

    public static void init(String oid, String host, int port) {
        init(oid, host, port, true);
    }

    public static void init(String oid, String host, int port, boolean enable) {
        if (!inited) {
            // Assigned even when the host is blank and init does not complete, so a later init can
            // replace it.
            L.oid = (null == oid ? "" : oid);
            if (null != host && !host.trim().equals("")) {
                // Each comma-separated part is a separate UDP target, used untrimmed. For example,
                // "a,b" sends every piece twice.
                L.hostArr = host.split(",");
                L.port = port;
                L.enable = enable;
                // Capacity 64; send uses offer, which drops the message instead of waiting once
                // full.
                queue = new ArrayBlockingQueue<String>(64);
                new Sender().start();
                // Only one Sender is started, because this flag stops any later init from getting
                // here.
                inited = true;
            }

        }
    }

    public static void set(String host, int port) {
        if (null != host && !host.trim().equals("")) {
            L.hostArr = host.split(",");
            L.port = port;
        }
    }

    /**
     * Only read when the sender opens a new socket. A null or blank host, or port 0, makes the TCP
     * step skip quietly.
     */
    public static void setTcp(String host, int port) {
        L.tcpHost = host;
        L.tcpPort = port;
    }

    /**
     * Gates both queuing in log and the UDP step in the sender. tcpEnable adds TCP only for
     * messages that this flag already let into the queue.
     */
    public static void enable(boolean val) {
    	enable = val;
    }
    
    public static void tcpEnable(boolean val) {
        tcpEnable = val;
    }

    public static void v(Object message) {
        log(Log.VERBOSE, message);
    }

    public static void v(Object message, Throwable t) {
        log(Log.VERBOSE, message, t);
    }

    public static void d(Object message) {
        log(Log.DEBUG, message);
    }

    public static void d(Object message, Throwable t) {
        log(Log.DEBUG, message, t);
    }

    public static void i(Object message) {
        log(Log.INFO, message);
    }

    public static void i(Object message, Throwable t) {
        log(Log.INFO, message, t);
    }

    public static void w(Object message) {
        log(Log.WARN, message);
    }

    public static void w(Object message, Throwable t) {
        log(Log.WARN, message, t);
    }

    public static void e(Object message) {
        log(Log.ERROR, message);
    }

    public static void e(Object message, Throwable t) {
        log(Log.ERROR, message, t);
    }

    /**
     * Lays out the oid, the caller tag and the message on three lines. Both getTag calls sit at
     * the same stack depth, so the logcat tag matches the second line.
     */
    private static void log(int level, Object message) {
        StringBuilder sb = new StringBuilder(oid);
        sb.append("\n");
        sb.append(getTag());
        sb.append("\n");
        sb.append(message);
        sb.append("\n");

        Log.println(level, getTag(), sb.toString());
        if (enable) {
        	send(sb.toString());
        }
    }

    private static void log(int level, Object message, Throwable t) {
        StringBuilder sb = new StringBuilder(oid);
        sb.append("\n");
        sb.append(getTag());
        sb.append("\n");
        sb.append(message);
        sb.append("\n");
        // The trace follows the message line, one "\n"-terminated line per frame as built by
        // render.
        sb.append(L.render(t));
        sb.append("\n");

        Log.println(level, getTag(), sb.toString());

        if (enable) {
            send(sb.toString());
        }
    }

    private static void send(String msg) {
        // Before init there is no queue; a full queue drops the message, as the caller must not
        // wait or fail for the log.
        if (null != queue) {
            queue.offer(msg);
        }
    }

    /**
     * Reprints the trace through a StringReader so each line ends in "\n". A RuntimeException
     * during printing is ignored, keeping any partial output. An InterruptedIOException re-sets
     * the interrupt flag and appends its own text.
     */
    public static String render(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            throwable.printStackTrace(pw);
        } catch (RuntimeException ex) {
        }
        pw.flush();
        LineNumberReader reader =
                new LineNumberReader(
                        new StringReader(sw.toString()));

        try {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
        } catch (IOException ex) {
            if (ex instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }
            sb.append(ex.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Frame 0 is getTag, 1 is log and 2 is the level method, so frame 3 is the code that called,
     * say, L.d. A call L.d("x") from Foo.bar yields "Foo.bar". When called directly, frame 3 is
     * one level above the direct caller. Traces shorter than 4 frames fall back to frame 2.
     */
    public static String getTag() {
        StackTraceElement[] elements = (new Throwable()).fillInStackTrace().getStackTrace();
        StackTraceElement caller;
        if (elements.length >= 4) {
            caller = elements[3];
        } else {
            caller = elements[2];
        }

        return caller.getClassName() + "." + caller.getMethodName();
    }

    static class Sender extends Thread {
        private Socket sock = null;
        private DatagramSocket udpSock = null;
        private InetAddress udpDestAddr = null;
        private String udpDestHost = null;

        /**
         * Set only after a successful TCP write and read by the idle check. It starts at zero, so
         * any connected socket qualifies for closing after its first idle 8 s.
         */
        private long lastSendTime;

        public Sender() {

        }

        @Override
        public void run() {
            while (true) {
                String msg;
                try {
                    // Waits up to 4 s. A timeout with a connected socket and more than 8000 ms
                    // since the last TCP write closes it, and the next TCP message connects again.
                    msg = queue.poll(4, TimeUnit.SECONDS);

                    if (null == msg) {
                        long now = new Date().getTime();
                        if (now - lastSendTime > 8000 && sock != null && sock.isConnected()) {
                            try {
                                sock.getOutputStream().close();
                                sock.close();
                                sock = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        continue;
                    }

					// Splits the bytes into pieces of at most 8180. A 20000-byte message becomes
					// 8180, 8180 and 3640, each sent to every host in turn. A zero-length message
					// sends nothing.
					if (L.enable) {
						byte[] data = msg.getBytes();
						
						int leftn = data.length;
						int pos = 0;
						int maxPayload = UDP_MAX_LENGTH - UDP_HEAD_LENGTH;
						int writen;

						while (leftn > 0) {
							if (leftn > maxPayload) {
								writen = maxPayload;
								leftn -= maxPayload;
							} else {
								writen = leftn;
								leftn = 0;
							}
							// The host array is read again for each piece, so a set call during a
							// long message can change the targets between pieces.
							for (String host : L.hostArr) {
								sendByUDP(host, data, pos, writen);
							}
							pos += writen;
						}
					}
					if (L.tcpEnable) {
                        send(msg);
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Returns true without sending when no TCP endpoint is configured. Connecting is bounded
         * by a 3000 ms timeout, and a new writer wraps the stream on each message. Any failure
         * returns false and drops the socket, so the next call reconnects.
         */
        private boolean send(String msg) {
            boolean sent = true;
            if (L.tcpHost == null || "".equals(L.tcpHost.trim()) ||
                    L.tcpPort == 0) {
                return sent;
            }

            try {
                if (sock == null || sock.isClosed()) {
                    InetSocketAddress addr = new InetSocketAddress(L.tcpHost, L.tcpPort);
                    sock = new Socket();
                    sock.connect(addr, 3000);
                }
                OutputStream out = sock.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                writer.write(msg);
                writer.flush();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                sent = false;
                // Closed and dropped, so the next message connects again instead of reusing it.
                try {
                    sock.close();
                } catch (IOException ex) {
                }
                sock = null;

                return sent;
            } catch (IOException e) {
                e.printStackTrace();
                sent = false;
                // Closed and dropped, so the next message connects again instead of reusing it.
                try {
                    sock.close();
                } catch (IOException ex) {
                }
                sock = null;

                return sent;
            }

            // Used by the idle check in run. Only successful writes count as activity.
            lastSendTime = new Date().getTime();

            return sent;
        }

        /**
         * Allocates a new 8192-byte buffer per piece and reuses one DatagramSocket. The resolved
         * address is cached for just the last host, so alternating hosts resolve again on every
         * switch. Errors are printed and swallowed, and the result is always true.
         */
        private boolean sendByUDP(String host, byte[] data, int startPos, int length) {
            byte[] buf = initBuffer(length);
			
			System.arraycopy(data, startPos, buf, UDP_HEAD_LENGTH, length);
			
            try {
                if (null == udpSock) {
                    udpSock = new DatagramSocket();
                }

                // resolve again whenever the target host differs from the cached one
                if (null == udpDestAddr || !host.equals(udpDestHost)) {
                    udpDestAddr = InetAddress.getByName(host);
                    udpDestHost = host;
                }

                DatagramPacket packet = new DatagramPacket(buf, 0,
                        UDP_HEAD_LENGTH + length, udpDestAddr, L.port);

                udpSock.send(packet);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // A port out of range, which would otherwise end the sender thread.
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Bytes 0 to 7 are fixed, and bytes 8 to 11 carry the payload length most-significant
         * first. For example, len 300 gives 00 00 01 2C. The packet sent covers only the header
         * plus len bytes of this buffer.
         */
        private byte[] initBuffer(int len) {
            byte[] buf = new byte[UDP_MAX_LENGTH];
            buf[0] = 0x00;
            buf[1] = 0x01;
            buf[2] = 0x00;
            buf[3] = 0x09;
            buf[4] = 0x05;
            buf[5] = 0x01;
            buf[6] = 0x01;
            buf[7] = 0x02;
            buf[8] = (byte) ((len >>> 24) & 0xFF);
            buf[9] = (byte) ((len >>> 16) & 0xFF);
            buf[10] = (byte) ((len >>> 8) & 0xFF);
            buf[11] = (byte) ((len >>> 0) & 0xFF);

            return buf;
        }
    }
}
