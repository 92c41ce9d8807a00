package com.zennevio.mylibrary.net;

import android.util.Log;

import com.zennevio.mylibrary.decode.hw.HGMediaCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class RtpSocketReceiverThread implements Runnable {
    DatagramSocket socket;

    private static final int bufferSize = 40980;
    private int lastSerial = 0;
    private long time = 0;
    private int count = 0;
    private float lostRate = 0f;
    DatagramPacket packet;
    private byte[] numByte = new byte[2];
    byte[] data = new byte[bufferSize];
    // Set false by stopRtp on another thread, so it is volatile for run to see.
    volatile boolean isKeep;

    String ipAdress;
    int port;

    HGMediaCodec hgMediaCodec;

    public RtpSocketReceiverThread(String ipAdress, int port, HGMediaCodec hgMediaCodec) {
        this.ipAdress = ipAdress;
        this.port = port;
        this.hgMediaCodec = hgMediaCodec;
        socket = null;
        isKeep = true;
    }


    public static String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }


    public boolean bindPort(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        packet = new DatagramPacket(data, data.length);
        try{
            InetAddress localInetAddress = InetAddress.getByName(ipAdress);
            // Reuse only takes effect when set before the bind.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(localInetAddress, port));
        } catch(Exception e)
        {
            e.printStackTrace();
            // A socket whose bind failed is closed, so it keeps no descriptor open.
            if(socket!=null)
            {
                socket.close();
            }
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        // isKeep is not set again here: a stopRtp that comes before the pool starts run must end
        // the loop, not leave it spinning on the closed socket.
        while(isKeep)
        {
            try{
                // bindPort must succeed before run, or the loop ends at once.
                if(socket==null)
                {
                    break;
                }
                // Resetting the data also resets the packet length to the full buffer, so a short
                // datagram doesn't cap the next receive.
                packet.setData(data);
                socket.receive(packet);
                // The buffer is reused for every receive, so the codec gets its own copy of
                // exactly the received bytes.
                byte receiveData[] = Arrays.copyOf(packet.getData(), packet.getLength());
                log(receiveData);

                if(hgMediaCodec!=null)
                    hgMediaCodec.doRtpRev(receiveData);

            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void log(byte[] buffer) {
        // RTP sequence number: bytes 2-3 of the header
        System.arraycopy(buffer, 2, numByte, 0, numByte.length);
        // Big-endian 16-bit value, 0 to 65535: bytes 0x01 0x2C give 300.
        int currentSerial = Integer.parseInt(bytes2HexString(numByte), 16);
        int gap = Math.abs(currentSerial - lastSerial);
        // Only gaps of 2 to 9 count, e.g. 100 then 103 logs 101 and 102; larger jumps and the
        // first packet are ignored.
        if (lastSerial != 0 && gap > 1 && gap < 10) {
            count += gap;
            for(int i=lastSerial+1; i<currentSerial;i++)
            {
                Log.d("----doRtpRev", "丢帧序列号：" + i);
            }
        }
        if (System.currentTimeMillis() - time >= 30*1000) {
            time = System.currentTimeMillis();
            lostRate = count / 30;
            count = 0;
            Log.d("----doRtpRev", "平均丢帧率：" + lostRate + " rate/s");
        }

        lastSerial = currentSerial;
    }

    /**
     * Closing the socket makes a blocked receive throw, so the loop can see isKeep is false and
     * end.
     */
    public void stopRtp() {
        isKeep = false;

        if(socket!=null)
        {
            socket.close();
        }
    }

}
