@echo off
rem Removes this installed copy: runs Uninstall from this folder.
cd /d "%~dp0"
java -cp "installer.jar;lib\*" com.velnelin.installer.Uninstall
