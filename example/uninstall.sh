#!/bin/sh
# Removes this installed copy: runs Uninstall from this folder.
cd "$(dirname "$0")"
exec java -cp "installer.jar:lib/*" com.velnelin.installer.Uninstall
