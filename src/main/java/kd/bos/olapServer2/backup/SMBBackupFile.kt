/*
 * Jackson-bound SMB backup target with a url, a user name and a password. toString prints a fixed
 * mask in place of the password.
 */
package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class SMBBackupFile @JsonCreator constructor() : BackupFile() {
    @JsonProperty("url")
    var url : String? = null

    @JsonProperty("userName")
    var userName : String? = null

    @JsonProperty("password")
    var password : String? = null

    override fun toString(): String {
        return "url:$url, userName:$userName, password: ***"
    }
}
