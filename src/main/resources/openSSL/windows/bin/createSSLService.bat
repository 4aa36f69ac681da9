@echo off
rem CSR from the component key
rem %1 store  %2 <componentId>_<serviceType>  %3 ip
openssl req -new -key "%~1\tempServer\%~2_server.key" -out "%~1\%~2_server.csr" -subj "/CN=%~3"
exit /b %errorlevel%
