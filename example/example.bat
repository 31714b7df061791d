@echo off
rem The example product: reports its name, version and settings.
cd /d "%~dp0"
echo Example 1.0
type settings.conf
