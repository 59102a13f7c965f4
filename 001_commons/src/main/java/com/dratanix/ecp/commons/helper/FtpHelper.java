/*
 * Wraps one FTP control connection to run file operations on a server. The constructor only stores
 * settings. connect() must be called first: it creates the client, logs in, and sets the transfer
 * type and connect mode. The other methods then use that shared client, and several of them chdir,
 * so the working directory they leave behind carries over to later calls. connect, getFileList and
 * close throw Errors copies (E120, E119, E121), while delete, rename, upload and download log
 * failures and return false.
 */
package com.dratanix.ecp.commons.helper;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpHelper implements Closeable {
	private static Logger log = LoggerFactory.getLogger(FtpHelper.class);
	private String host;

	private String user;

	private String password;

	private String connectMode;

	private String transferType;

	private int timeout;

	private int port;

	/**
	 * Null until connect() and set back to null by a successful close. The operations do not check
	 * it, so before connect() most of them catch the failure and return false, while getFileList
	 * throws E119.
	 */
	private FTPClient ftp = null;

	/**
	 * Defaults are passive mode, binary transfers and a 10 000 ms timeout.
	 */
	public FtpHelper(String host, int port, String user, String password) {
		this(host, port, user, password, "PASV", "BINARY", 10 * 1000);
	}

	/**
	 * In connect, only "ACTIVE" and "ASCII" (any case) select those options; any other non-null
	 * string gives passive mode and binary transfers.
	 */
	public FtpHelper(String host, int port, String user, String password,
			String connectMode, String transferType, int timeout) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.connectMode = connectMode;
		this.transferType = transferType;
		this.timeout = timeout;
	}

	@Override
	public void close() {
		// Calling close when never connected or already disconnected just clears the field, so
		// repeated calls are harmless.
		if (this.ftp == null || !this.ftp.connected()) {
			this.ftp = null;
			return;
		}
		try {
			this.ftp.quit();
			// The field is cleared only after quit succeeds; if quit fails the client stays and
			// E121 is thrown.
			this.ftp = null;
		} catch (Exception ex) {
			throw Errors.clone(Errors.E121, ex);
		}
	}

	/**
	 * 连接ftp服务器
	 * @return
	 */
	public boolean connect() {
		this.ftp = new FTPClient();
		try {
			this.ftp.setRemoteHost(this.host);
			this.ftp.setRemotePort(this.port);

			FTPMessageCollector listener = new FTPMessageCollector();
			this.ftp.setMessageListener(listener);
			// GBK on the control channel governs how non-ASCII file and directory names are sent
			// and read.
			this.ftp.setControlEncoding("GBK");
			this.ftp.setTimeout(this.timeout);

			// Login has to follow connect, and the transfer type and connect mode are applied only
			// after login.
			this.ftp.connect();

			this.ftp.login(this.user, this.password);
			this.ftp.setType(this.transferType.equalsIgnoreCase("ASCII") ? FTPTransferType.ASCII
					: FTPTransferType.BINARY);
			this.ftp.setConnectMode(this.connectMode
					.equalsIgnoreCase("ACTIVE") ? FTPConnectMode.ACTIVE
					: FTPConnectMode.PASV);
			// Either returns true or throws E120; it never returns false.
			return true;
		} catch (Exception ex) {
			throw Errors.clone(Errors.E120, ex);
		}
	}

	/**
	 * 删除ftp服务器上的指定文件
	 * @param remoteDir
	 * @param remoteFile
	 * @return 成功、失败
	 */
	public boolean delete(String remoteDir, String remoteFile) {
		try {
			// The working directory stays at remoteDir after this call.
			this.ftp.chdir(remoteDir);
			this.ftp.delete(remoteFile);
			return true;
		} catch (Exception ex) {
			log.error("[FTP删除文件]操作出错：", ex);
			return false;
		}
	}

	/**
	 * 从ftp上下载服务器文件
	 * @param map 远程文件名到本地路径的映射
	 * @return 成功、失败
	 */
	public boolean download(Map<String, String> map) {
		// A failure on one file is logged and the loop moves on. For example, with three entries
		// where the second fails, the other two are fetched and the result is false. Remote names
		// resolve against the current working directory, since no chdir is done.
		boolean success = true;
		try {
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String remoteFile = iter.next();
				String localPath = map.get(remoteFile);
				try {
					this.ftp.get(localPath, remoteFile);
				} catch (Exception ex) {
					log.error("[FTP配置]FTP批量下载文件操作出错, 文件名称=[{}]", remoteFile,
							ex);
					success = false;
				}
			}
			return success;
		} catch (Exception e) {
			log.error("[FTP配置]从FTP批量下载文件操作出错：", e);
			return false;
		}
	}

	/**
	 * 从ftp上下载服务器文件
	 * @param remoteFile
	 * @param remoteDir
	 * @param localPath
	 * @return 成功、失败
	 */
	public boolean download(String localPath, String remoteFile,
			String remoteDir) {
		try {
			// Note the argument order: local path first, then the remote file, then the directory,
			// which becomes the working directory.
			this.ftp.chdir(remoteDir);
			this.ftp.get(localPath, remoteFile);
			return true;
		} catch (Exception ex) {
			log.error("[FTP配置]从FTP下载文件操作出错", ex);
			return false;
		}
	}

	/**
	 * 获取ftp服务器上的文件列表
	 * @param directory
	 * @return 文件列表
	 */
	public String[] getFileList(String directory) {
		try {
			this.ftp.chdir(directory);
			// Failures are thrown as E119 rather than returned, unlike the other operations.
			return this.ftp.dir();
		} catch (Exception ex) {
			throw Errors.clone(Errors.E119, ex);
		}
	}

	/**
	 * 对ftp上的文件重命名
	 * @param from
	 * @param to
	 * @return 成功、失败
	 */
	public boolean rename(String from, String to) {
		try {
			// Both names resolve against the current working directory.
			this.ftp.rename(from, to);
			return true;
		} catch (Exception ex) {
			log.error("[FTP重命名]操作出错：", ex);
			return false;
		}
	}

	/**
	 * 批量上传文件至FTP上
	 * @param fileList
	 * @param directory
	 * @param localPath
	 * @return 成功、失败
	 */
	public boolean upload(List<String> fileList, String directory,
			String localPath) {
		boolean success = true;
		try {
			// Only an FTPException from chdir triggers mkdir and a second chdir; if those fail,
			// the outer catch returns false.
			try {
				this.ftp.chdir(directory);
			} catch (FTPException dirEx) {
				log.error("[FTP配置]文件目录不存在：", dirEx);
				log.info("[FTP配置]创建文件目录[{}]", directory);
				this.ftp.mkdir(directory);
				this.ftp.chdir(directory);
			}
			for (Object item : fileList) {
				String fileName = item.toString();
				try {
					// localPath is joined to the file name as is, so it needs a trailing
					// separator: "/data/out/" plus "a.txt" gives "/data/out/a.txt". The remote
					// file takes the same bare name.
					String path = localPath + fileName;
					this.ftp.put(path, fileName);
				} catch (Exception uploadEx) {
					log.error("[FTP配置]批量上传文件至FTP操作出错，文件名称=[{}]",
							fileName, uploadEx);
					success = false;
				}
			}
			return success;
		} catch (Exception ex) {
			log.error("[FTP配置]批量上传文件至ftp异常：", ex);
			return false;
		}
	}

	/**
	 * 上传文件至FTP上
	 * @param localFile
	 * @param fileName
	 * @param directory
	 * @return 成功、失败
	 */
	public boolean upload(String localFile, String fileName, String directory) {
		try {
			try {
				this.ftp.chdir(directory);
			} catch (FTPException iex) {
				log.error("[FTP配置]文件目录不存在：", iex);
				log.info("[FTP配置]创建文件目录[{}]", directory);
				this.ftp.mkdir(directory);
				this.ftp.chdir(directory);
			}
			// localFile is the full local path, and fileName is the name stored in the target
			// directory.
			this.ftp.put(localFile, fileName);
			return true;
		} catch (Exception ex) {
			log.error("[FTP配置]上传文件至FTP操作出错：", ex);
			return false;
		}
	}
}
