@echo off
rem certificate and key as PKCS#12
rem %1 store  %2 <componentId>_<serviceType>  %3 password
openssl pkcs12 -export -in "%~1\%~2_server.crt" -inkey "%~1\tempServer\%~2_server.key" -name "%~2" -out "%~1\%~2_server.p12" -passout "pass:%~3"
exit /b %errorlevel%
