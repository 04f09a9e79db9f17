/*
 * Stand-in for the bank host (a server that cannot be had here). It is not a bank's software: it
 * authorises amounts up to a limit so that the terminal's host traffic, which the library relays,
 * can be run and tested. JDK only; start it with
 *
 *   java stubs/BankHost.java PORT LIMIT
 *
 * It listens on 127.0.0.1:PORT. Each request and reply is framed with a 2-byte big-endian length.
 * A request "AUTH;amount;number" is answered "APPROVED;code" when the amount is at most LIMIT,
 * else "DECLINED;". Everything received and sent is printed.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class BankHost {
    public static void main(String[] args) throws IOException {
        long limit = Long.parseLong(args[1]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        System.out.println("LISTENING " + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    byte[] request = new byte[in.readUnsignedShort()];
                    in.readFully(request);
                    String text = new String(request, StandardCharsets.ISO_8859_1);
                    System.out.println("<- " + text);
                    String reply = answer(text, limit);
                    System.out.println("-> " + reply);
                    // Length and reply in one write, so that they arrive together.
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    new DataOutputStream(frame).writeShort(reply.length());
                    frame.writeBytes(reply.getBytes(StandardCharsets.ISO_8859_1));
                    out.write(frame.toByteArray());
                    out.flush();
                }
            } catch (IOException e) {
                System.out.println("CLOSED");
            }
        }
    }

    static String answer(String request, long limit) {
        String[] parts = request.split(";");
        if (parts.length < 3 || !parts[0].equals("AUTH")) {
            return "DECLINED;";
        }
        long amount = Long.parseLong(parts[1]);
        if (amount > limit) {
            return "DECLINED;";
        }
        // The code is derived from the amount and the terminal's transaction number.
        long code = Math.floorMod(amount * 31 + Long.parseLong(parts[2]) * 7, 900000) + 100000;
        return "APPROVED;" + code;
    }
}
