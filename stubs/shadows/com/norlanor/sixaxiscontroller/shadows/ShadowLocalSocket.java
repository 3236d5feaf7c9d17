// Stand-in for the device's local socket, which does not work under Robolectric: a Unix-domain
// socket on the socket file that ShadowLocalServerSocket links from the files dir.
package com.norlanor.sixaxiscontroller.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;
    private InputStream input;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The endpoint's namespace is ignored in this stub, unlike Android, which connects in the
        // abstract, reserved or filesystem namespace that the address names.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(ShadowLocalServerSocket.link(endpoint.getName()).toRealPath()));
    }

    @Implementation
    protected InputStream getInputStream() {
        if (input == null) {
            input = Channels.newInputStream(channel);
        }
        return input;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
