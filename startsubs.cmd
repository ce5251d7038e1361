#!/bin/bash
# Starts a subsystem in its own VM; the server calls it (mvx.os.wm.MvxServer.runSubs) as
#   startsubs.cmd -libs "<class path>" | -nolibs  [-debug <port>]  -subsp:<port> -strs<x>... [-D<key>:<value>...]
# -libs: the class path to run with; -nolibs: the one of the README's start (target/classes and
# target/cp.txt beside this script). -debug: the VM waits for a debugger (JDWP) on <port>.
# The other flags go to mvx.os.MvxStarter, which starts only the subsystem (-strsu, no keyboard
# monitor). Output goes to log/startsubs-<port>.out in the working directory.
dir=$(cd "$(dirname "$0")" && pwd)
cp="$dir/target/classes:$(cat "$dir/target/cp.txt")"
jvm=()
port=
case "$1" in
-libs)
	# the server writes it quoted with a separator at each end, commas as '+'
	cp=$(printf '%s' "$2" | tr -d '"' | tr '+' ',' | sed -e 's/::*/:/g' -e 's/^://' -e 's/:$//')
	shift 2 ;;
-nolibs)
	shift ;;
esac
if [ "$1" = "-debug" ]; then
	jvm+=("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=$2")
	shift 2
fi
for a in "$@"; do
	case "$a" in -subsp:*) port=${a#-subsp:} ;; esac
done
mkdir -p log
exec java "${jvm[@]}" -cp "$cp" mvx.os.MvxStarter -strsu -nomon "$@" >>"log/startsubs-$port.out" 2>&1 </dev/null
