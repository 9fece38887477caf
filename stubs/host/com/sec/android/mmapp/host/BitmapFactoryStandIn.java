/*
 * Host stand-in for the device's BitmapFactory.decodeFileDescriptor (a Robolectric shadow of
 * BitmapFactory, set in robolectric.properties): as on a device, the descriptor stays open and at
 * its position, so that it can be decoded again. Robolectric's own decode closes it. The other
 * decodes stay Robolectric's.
 */
package com.sec.android.mmapp.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class BitmapFactoryStandIn extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (fd != null && fd.valid()) {
            // The stream is left unclosed, since closing it would close the descriptor; reads at
            // an offset leave the descriptor's position where it is.
            FileChannel channel = new FileInputStream(fd).getChannel();
            try {
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                long at = channel.position();
                for (int read; (read = channel.read(buffer, at)) > 0; at += read) {
                    bytes.write(buffer.array(), 0, read);
                    buffer.clear();
                }
            } catch (IOException e) {
                bytes.reset();
            }
        }
        return decodeStream(new ByteArrayInputStream(bytes.toByteArray()), outPadding, opts);
    }
}
