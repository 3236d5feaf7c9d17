// Stand-in for the device's local (abstract-namespace) server socket, which does not work under
// Robolectric: the socket named N is a Unix-domain socket file in a new temporary directory (a
// socket file's path must stay short), linked from <files dir>/N, where the daemon stand-in
// (assets/bin/armeabi/sixaxis_driver-pie) finds it.
package com.norlanor.sixaxiscontroller.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;
    private Path link;
    private Path socket;

    /** Where a local socket name is linked. */
    static Path link(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath();
    }

    /** Binds the name; fails while another socket holds it, as the abstract namespace does. */
    @Implementation
    protected void __constructor__(String name) throws IOException {
        link = link(name);
        socket = Files.createTempDirectory("sixaxis").resolve("socket");
        try {
            // The name stays held while this link exists, even unclosed; Android's abstract
            // namespace frees it once the socket's descriptor closes.
            Files.createSymbolicLink(link, socket);
        } catch (IOException e) {
            Files.delete(socket.getParent());
            throw e;
        }
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socket));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket accepted = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(accepted)).channel = channel.accept();
        return accepted;
    }

    /** Frees the name. */
    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.delete(link);
        Files.delete(socket);
        Files.delete(socket.getParent());
    }
}
