// Stand-in for the Net library (com.drake.net), which no registry here serves: its global settings.
package com.drake.net

object NetConfig {
    /** Put before a request path that is not a whole URL. */
    var host = ""
}
