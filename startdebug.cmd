#!/bin/bash
# Starts the debugger (jdb) on a debug subsystem; called by mvx.os.wm.DebugActivator (telnet
# console, -console: the debugger talks over stdin/stdout) and the web page SetDebug as
#   startdebug.cmd [-console] <subsystem address> <subsystem port> <debug port> "<source path>"
[ "$1" = "-console" ] && shift
exec jdb -attach "$1:$3" -sourcepath "$(printf '%s' "$4" | tr -d '"')"
