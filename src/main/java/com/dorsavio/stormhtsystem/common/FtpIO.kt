/*
 * Runs FTP work on a connection built from the application's FTP settings. connect opens the
 * connection, logs in, sets the mode, the binary type and the directory, hands the client to work,
 * then disconnects. download and upload take that client, so they belong inside work.
 */
package com.dorsavio.stormhtsystem.common

import com.dorsavio.stormhtsystem.StormHTApplication
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * FTP 転送（設定のアドレス／ドメイン名・ポート・アカウント・接続先DIR・転送モードで接続する）
 */
class FtpIO {
    fun <T> connect(myApp: StormHTApplication, work: (FTPClient) -> T): T {
        val adrs = myApp.appEnvFTPADRS
        // ドメイン名がなければアドレス１-４
        val host = adrs[5].ifEmpty { adrs.take(4).joinToString(".") }
        val ftp = FTPClient()
        ftp.controlEncoding = "UTF-8"
        ftp.connectTimeout = 10000
        try {
            // An empty or non-numeric adrs[4] falls back to FTP.DEFAULT_PORT, which is 21.
            ftp.connect(host, adrs[4].toIntOrNull() ?: FTP.DEFAULT_PORT)
            if (!ftp.login(myApp.appEnvFTPACNT[0], myApp.appEnvFTPACNT[1])) {
                throw IOException("ログインできません。")
            }
            // 1:アクティブ それ以外:パッシブ
            if (myApp.appEnv.FTPMOD == 1) ftp.enterLocalActiveMode() else ftp.enterLocalPassiveMode()
            // Binary type transfers bytes unchanged, with no line-ending conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            if (myApp.appEnvFTPACNT[2].isNotEmpty() && !ftp.changeWorkingDirectory(myApp.appEnvFTPACNT[2])) {
                throw IOException("接続先DIRがありません。")
            }
            return work(ftp)
        } finally {
            // This runs on success and on any exception, so the client is closed before connect
            // returns or rethrows; work must not keep the client.
            if (ftp.isConnected) ftp.disconnect()
        }
    }

    fun download(ftp: FTPClient, name: String): String {
        val out = ByteArrayOutputStream()
        if (!ftp.retrieveFile(name, out)) {
            throw IOException("${name}がありません。")
        }
        // The whole file is held in memory and decoded as UTF-8.
        return out.toString("UTF-8")
    }

    fun upload(ftp: FTPClient, name: String, file: File) {
        // use closes the stream even when storeFile returns false or throws.
        file.inputStream().use { input ->
            if (!ftp.storeFile(name, input)) {
                throw IOException("${name}を送信できません。")
            }
        }
    }
}
