/*
 * Drives a built-in LED by sending framed commands from an AsyncTask over a TCP socket to
 * localhost port 5000; the caller waits until the send ends. Each frame is nine bytes: a fixed
 * four-byte prefix, a set flag, three colour bytes and an XOR checksum. color sends a fixed colour
 * per state with the flag set, and off sends zeros with the flag cleared.
 */
package se.dorvavik.visneto.led;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import se.dorvavik.visneto.common.VLog;

public class PhilipsLed extends LedController {

    private static byte[] SET_CMD = new byte[]{(byte) 0x9, (byte) 0x1, (byte) 0x0, (byte) 0xF3};
    /**
     * These fixed colours do not use the inherited power value.
     */
    private static byte[] BOOKED = new byte[]{(byte) 0xFF, (byte) 0x00, (byte) 0x00};
    private static byte[] FREE = new byte[]{(byte) 0x00, (byte) 0xFF, (byte) 0x00};
    private static byte[] PENDING = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x00};
    private static byte[] OFF = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00};

    @Override
    void color(BookingState state) {
        switch (state) {
            case OFF:
                executeCommand(true, OFF);
                break;
            case FREE:
                executeCommand(true, FREE);
                break;
            case BOOKED:
                executeCommand(true, BOOKED);
                break;
            case PENDING:
                executeCommand(true, PENDING);
                break;
        }
    }

    private byte[] colorBytes(int color) {
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.put((byte) (color >> 16));
        bb.put((byte) (color >> 8));
        bb.put((byte) (color >> 0));
        return bb.array();
    }

    @Override
    void off() {
        executeCommand(false, OFF);
    }

    private void executeCommand(boolean set, byte... command) {
        // A second byte of -64 is rewritten to -1 in place before framing. The caller then blocks
        // on get, and an interrupt or task failure is only logged.
        byte b = command[1];
        if (b == -64) {
            command[1] = -1;
        }

        ByteBuffer cmd = createCommand(set, command);

        try {
            new CommandExecutor().execute(cmd).get();
        } catch (InterruptedException | ExecutionException e) {
            VLog.printStackTrace(e);
        }
    }

    private ByteBuffer createCommand(boolean set, byte... command) {
        // Nine bytes exactly: four prefix, one flag, three colour and one checksum.
        ByteBuffer b = ByteBuffer.allocate(9);
        b.put(SET_CMD);
        b.put(set ? (byte) 0x01 : (byte) 0x00);
        b.put(command);
        b.put(calculateChecksum(b));
        return b;
    }

    private byte calculateChecksum(ByteBuffer bb) {
        byte checksum = 0;
        // Runs over the whole backing array while its last byte is still zero, so the result is
        // the XOR of the first eight. Example for color(FREE): 0x09^0x01^0x00^0xF3 = 0xFB, ^0x01
        // (set) = 0xFA, ^0x00^0xFF^0x00 = 0x05.
        for (byte b : bb.array()) {
            checksum ^= b;
        }
        return checksum;
    }


    private static class CommandExecutor extends AsyncTask<ByteBuffer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(ByteBuffer... params) {
            Socket s = null;
            OutputStream out = null;
            try {
                s = new Socket("localhost", 5000);
                out = s.getOutputStream();

                // Each buffer's full array is written, and a 200 ms pause precedes the flush. Any
                // exception, a failed connect included, is logged and gives false.
                for (ByteBuffer command : params) {
                    out.write(command.array());
                    Thread.sleep(200);
                    out.flush();
                }
                return true;
            } catch (Exception e) {
                VLog.e("LED", e.toString());
                return false;
            } finally {
                // Stream and socket are closed on every path, and each close error is only logged.
                closeOutputStream(out);
                closeSocket(s);
            }
        }

        private void closeSocket(Socket s) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    VLog.e("LED", e.toString());
                }
            }
        }

        private void closeOutputStream(OutputStream out) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    VLog.e("LED", e.toString());
                }
            }
        }
    }
}
