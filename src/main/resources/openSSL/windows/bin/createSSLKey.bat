@echo off
rem 2048-bit RSA key of the component
rem %1 store  %2 <componentId>_<serviceType>
if not exist "%~1\tempServer" mkdir "%~1\tempServer"
openssl genrsa -out "%~1\tempServer\%~2_server.key" 2048
exit /b %errorlevel%
