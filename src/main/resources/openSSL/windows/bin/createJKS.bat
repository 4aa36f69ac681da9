@echo off
rem PKCS#12 to JKS, then the PKCS#12 is removed
rem %1 store  %2 <componentId>_<serviceType>  %3 password  %4 JRE bin folder (keytool)
"%~4\keytool" -importkeystore -noprompt -srckeystore "%~1\%~2_server.p12" -srcstoretype PKCS12 -srcstorepass "%~3" -destkeystore "%~1\%~2_server.jks" -deststoretype JKS -deststorepass "%~3" -destkeypass "%~3"
if errorlevel 1 exit /b %errorlevel%
del /q "%~1\%~2_server.p12"
exit /b 0
