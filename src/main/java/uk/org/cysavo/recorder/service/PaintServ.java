package uk.org.cysavo.recorder.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import uk.org.cysavo.recorder.RecorderDefs;

public class PaintServ implements Runnable, RecorderDefs {
    private volatile ServerSocket mServerSocket;
    private volatile Socket mClient;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private GestureRenderer mRenderer;
    private ByteBuffer mBuffer;
    private int mPort;
    private volatile boolean mQuit;

    public PaintServ(GestureRenderer renderer, int port) {
        mRenderer = renderer;
        mPort = port;
    }

    public void quit() {
        mQuit = true;
        try {
            ServerSocket serverSocket = mServerSocket;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Socket client = mClient;
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setSize(int width, int height) {
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            if (mBitmap != null) {
                mBitmap.recycle();
            }

            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            mCanvas = new Canvas(mBitmap);

            mBuffer = ByteBuffer.allocate(width * height);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        try {
            mServerSocket = new ServerSocket(mPort, 50, InetAddress.getByName(null));

            while (!mQuit) {
                Socket client = mServerSocket.accept();
                mClient = client;
                Paint paint = new Paint();
                PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

                try {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(client.getInputStream())
                            );

                    BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());

                    while (!mQuit) {
                        String inputLine = in.readLine();

                        if (inputLine == null) {
                            break;
                        }

                        String[] bits = inputLine.split(" ");
                        if (bits.length < 2) {
                            Log.d("Recorder", "Missing parameters: " + bits.length);
                            continue;
                        }

                        int width;
                        int height;
                        try {
                            width = Integer.parseInt(bits[0]);
                            height = Integer.parseInt(bits[1]);
                        } catch (NumberFormatException e) {
                            Log.d("Recorder", "Invalid parameters: " + inputLine);
                            continue;
                        }

                        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
                            Log.d("Recorder", "Invalid size: " + width + "x" + height);
                            continue;
                        }

                        setSize(width, height);

                        mRenderer.setColour(255, 255, 255, 255);

                        // Clear the canvas to fully transparent
                        paint.setXfermode(clear);
                        Rect rt = new Rect(0, 0, width, height);
                        paint.setStyle(Paint.Style.FILL);
                        mCanvas.drawRect(rt, paint);

                        mBuffer.position(0);
                        out.write(15);

                        if (mRenderer.needsPaint()) {
                            mRenderer.render(mCanvas, 0, width, height);
                            out.write(11);
                            mBitmap.copyPixelsToBuffer(mBuffer);
                            mBuffer.position(0);
                            out.write(mBuffer.array(), 0, mBuffer.capacity());
                        } else {
                            out.write(0);
                        }

                        out.flush();
                    }

                    if (client != null) {
                        client.close();
                    }
                } catch (IOException e) {
                    Log.i("Recorder", "PaintServ: exception reading client");
                    client.close();
                    continue;
                }
            }
        } catch (IOException e) {
            Log.e("Recorder", "PaintServ: IOException" + e.getMessage());
            e.printStackTrace();
        }

        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
