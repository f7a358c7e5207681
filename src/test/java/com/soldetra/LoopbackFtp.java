/*
 * Starts a loopback Apache FtpServer on a port the system picks, with one account that may write
 * under the given home directory. It then points KBConfiguration's FTP host and port at it, so app
 * code under test uploads there. The caller must stop the returned server.
 */
package com.soldetra;

import com.soldetra.utils.KBConfiguration;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** A real FTP server (Apache FtpServer) on 127.0.0.1 with one writable account and the given idle timeout; KBConfiguration points at it. */
class LoopbackFtp {

	static FtpServer start(String name, String password, File home, int idleSeconds) throws FtpException {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 takes any free port; the real one is read back from the listener after start.
		lf.setPort(0);
		lf.setIdleTimeout(idleSeconds);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		sf.getUserManager().save(user);
		FtpServer server = sf.createServer();
		server.start();
		KBConfiguration.FTP_Host = "127.0.0.1";
		KBConfiguration.FTP_Port = sf.getListener("default").getPort();
		return server;
	}
}
