@echo off
rem Exports the local security policy into the file given as its argument and prints that file.
secedit /export /areas SECURITYPOLICY /cfg "%~1" /quiet
if errorlevel 1 exit /b %errorlevel%
type "%~1"
