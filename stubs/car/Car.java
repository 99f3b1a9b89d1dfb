// Stand-in for the car's controller that TCPClient connects to: a single-file program,
// `java stubs/car/Car.java [PORT]`, listening on 127.0.0.1 (port 333 unless given).
// It sends "ready" and three 3-digit fields (commands received modulo 1000, drive level, turn
// level) when a client connects and after each command, and prints each command that changes.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Car {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 333;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("car listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("client connected");
                    drive(client);
                } catch (Exception e) {
                    System.out.println("connection failed: " + e.getMessage());
                }
                System.out.println("client gone");
            }
        }
    }

    private static void drive(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        int count = 0, drive = 0, turn = 0;
        String last = null;
        out.println("ready000000000");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.matches("[AB][0-9][CD][0-9]")) {
                System.out.println("can't read: " + line);
                continue;
            }
            count = (count + 1) % 1000;
            drive = line.charAt(1) - '0';
            turn = line.charAt(3) - '0';
            if (!line.equals(last)) {
                System.out.println((line.charAt(0) == 'A' ? "forward " : "back ") + drive + ", "
                        + (line.charAt(2) == 'C' ? "right " : "left ") + turn);
                last = line;
            }
            Thread.sleep(100);
            out.println(String.format("ready%03d%03d%03d", count, drive, turn));
        }
    }
}
