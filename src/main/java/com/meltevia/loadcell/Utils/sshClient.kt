package com.meltevia.loadcell.Utils

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch

/** Runs a command on a machine's Pi over SSH: its exit status (101 = an update was found), or 9999 on failure. */
object sshClient {
    fun deployToMachine(host: String, user: String, password: String, command: String): Int {
        try {
            val session = JSch().getSession(user, host, 22)
            session.setPassword(password)
            session.setConfig("StrictHostKeyChecking", "no")
            session.connect(30000)
            try {
                val channel = session.openChannel("exec") as ChannelExec
                channel.setCommand(command)
                channel.connect()
                while (!channel.isClosed) Thread.sleep(500)
                channel.disconnect()
                return channel.exitStatus
            } finally {
                session.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 9999
        }
    }
}
