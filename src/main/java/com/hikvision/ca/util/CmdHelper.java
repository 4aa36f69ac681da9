/*
 * Runs a script from a given directory and reports success only when the script exits with status
 * 0. runCmd writes a temporary batch file that switches drive and directory, calls the target with
 * escaped, quoted arguments and exits. It runs that file with a five-minute limit and deletes it
 * afterwards. runShell makes the script executable and runs it through /bin/sh with single-quoted
 * arguments. Both methods return false only when the script file is missing, and they throw
 * BicRuntimeException when the run fails, times out or exits non-zero.
 */
package com.hikvision.ca.util;

import com.hikvision.ca.exception.BicRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import log.HikLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdHelper {

    private static final Logger logger = LoggerFactory.getLogger(CmdHelper.class);

    private static int fileCount = 0;

    public static String path = "";

    /**
     * 临时批处理文件计数
     * 
     * @return
     */
    public static synchronized int countAdd() {
        fileCount++;
        return fileCount;
    }

    /**
     * 执行批处理脚本
     * 
     * @param path
     * @param cmdName
     * @param parameters
     * @return
     */
    public static boolean runCmd(String path, String cmdName, String[] parameters) {
        logger.debug(HikLog.toLog(HikLog.message("start runCmd",new String[]{"path","cmdV"})),path,cmdName);
        File batFile = new File(path + File.separator + cmdName);
        if (!batFile.exists() || !batFile.isFile()) {
            logger.debug(HikLog.toLog(HikLog.message("the file is not exits, please check the path",new String[]{"path"})), path + File.separator + cmdName);
            return false;
        }
        boolean result;

        // The target is invoked with call so that control comes back to the temporary batch file
        // and its final exit line still runs.
        cmdName = "call " + cmdName;

        // 生成临时文件，用于存放cmd 命令
        int count = countAdd();
        // The temporary file sits in the script's own directory, for example tempCmd3.bat on the
        // third call.
        File file = new File(path, "tempCmd" + count + ".bat");
        StringBuilder cmd = new StringBuilder();
        // 切换盘符
        if (StringUtils.indexOf(path, ":") > 0) {
            cmd.append(StringUtils.substring(path, 0, StringUtils.indexOf(path, ":") + 1)).append(" \r\n");
        }
        // 切换到指定路径
        cmd.append("cd ").append("\"" + StringUtils.replace(path, "/", "\\") + "\"").append("\r\n");
        cmd.append(cmdName);

        // Each argument is escaped and wrapped in double quotes, so a null argument is passed as
        // the text null and an empty one as an empty quoted string.
        if (parameters != null && parameters.length > 0) {
            for (String para : parameters) {
                cmd.append(" \"" + escapeBatchArgument(para) + "\"");
            }
        }

        cmd.append("\r\n").append("exit");

        try {

            File parentFile = file.getParentFile();
            boolean isExists = true;
            // If the directory cannot be created, createNewFile is skipped. writeStringToFile
            // still writes the commands, either creating the file or replacing its content, and
            // encodes them as GBK.
            if (!parentFile.exists()) {
                isExists = file.getParentFile().mkdirs();
            }
            // 判断文件夹的存在
            if (isExists) {
                isExists = file.createNewFile();
            }
            FileUtils.writeStringToFile(file, cmd.toString(), "GBK");
        } catch (IOException e) {
            logger.error(HikLog.toLog("0x0023700c",HikLog.message("write String to file error",new String[]{"filePath"})),file, e);
            throw new BicRuntimeException("cmd file exception", "0x0023700c");
        }

        try {
            Runtime rt = Runtime.getRuntime();
            logger.debug(HikLog.toLog(HikLog.message("",new String[]{"filePath"})),file.getAbsolutePath());
            // The absolute path is quoted and split only on tab, newline, carriage return and form
            // feed, so a path that contains spaces stays a single command element.
            StringTokenizer st = new StringTokenizer("\"" + file.getAbsolutePath() + "\"", "\t\n\r\f");
            String[] cmdarray = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                cmdarray[i] = st.nextToken();
                logger.debug(HikLog.toLog(HikLog.message("",new String[]{"cmdarray"})),cmdarray[i]);
            }
            Process process = rt.exec(cmdarray, null);
            InputStream stdout = null;
            InputStream stderr = null;
            try {
                stdout = process.getInputStream();
                stderr = process.getErrorStream();
                StreamGobbler inputGobbler = new StreamGobbler(stdout);
                StreamGobbler errorGobbler = new StreamGobbler(stderr);
                errorGobbler.start();
                inputGobbler.start();
                int value = 0;
                // The wait is capped at five minutes. On a timeout the exception is thrown and the
                // finally block destroys the process that is still running.
                boolean flag = process.waitFor(5, TimeUnit.MINUTES);

                if (!flag) {
                    logger.warn(HikLog.toLog(HikLog.message("cmd overtime.",new String[]{})));
                    throw new BicRuntimeException("cmd overtime.", "0x0023700c");
                } else {
                    value = process.exitValue();
                    // 判断value值是多少
                    if (value != 0) {
                        logger.warn(HikLog.toLog(HikLog.message("cmd return is not equal 0.",new String[]{"value"})), value);
                        throw new BicRuntimeException("cmd return is not equal 0, value=" + value, "0x0023700c");
                    }
                }
                logger.debug(HikLog.toLog(HikLog.message("runtime return",new String[]{"value"})),value);
                result = true;

            } catch (InterruptedException ex) {
                logger.error(HikLog.toLog("0x0023700c","cmd error."), ex);
                throw new BicRuntimeException("cmd error", "0x0023700c");
            } finally {
                // Cleanup runs on every path. An IOException from closing the streams escapes this
                // block and is wrapped by the outer IOException handler.
                if (process != null) {
                    process.destroy();
                }
                if (stdout != null) {
                    stdout.close();
                }
                if (stderr != null) {
                    stderr.close();
                }

            }
        } catch (BicRuntimeException ex) {
            throw ex;
        } catch (IOException ex) {
            logger.error(HikLog.toLog("0x0023700c",HikLog.message("Runtime exec exception",new String[]{})), ex);
            throw new BicRuntimeException("Runtime exec exception", "0x0023700c");
        } finally {
            // The batch file is deleted whether the run succeeded, failed or timed out; the result
            // of the delete is not checked.
            file.delete();
        }

        return result;
    }

    /**
     * 转义批处理参数，使其在双引号内按字面传递
     * 
     * @param para
     * @return
     */
    private static String escapeBatchArgument(String para) {
        // Line breaks are removed because cmd would otherwise end the call line at them. Example:
        // 50%"x becomes 50%%%%""x. Each %% pair is reduced once when the batch line is read and
        // once more by call.
        String value = String.valueOf(para).replace("\r", "").replace("\n", "");
        // call 会再做一次变量展开，因此 % 需要两次转义
        value = value.replace("%", "%%%%");
        return value.replace("\"", "\"\"");
    }

    /**
     * [执行Shell脚本]
     * @param path 脚本路径
     * @param cmdName 脚本名称
     * @param parameters 脚本参数
     * @return
     */
    public static boolean runShell(String path, String cmdName, String[] parameters) {
        logger.debug(HikLog.toLog(HikLog.message("run shell",new String[]{"path"})),path + File.separator + cmdName);
        File shellFile = new File(path + File.separator + cmdName);
        if (!shellFile.exists() || !shellFile.isFile()) {
            logger.debug(HikLog.toLog(HikLog.message("the file is not exits, please check the path",new String[]{"path"})), path + File.separator + cmdName);
            return false;
        }
        try {
            StringBuilder command = new StringBuilder();
            // chmod and the script are joined with ';' in one shell command, so the script is
            // started even when chmod fails, and the shell returns the script's own exit status.
            command.append("chmod 755 ").append(path).append(File.separator).append(cmdName).append(";").append(path).append(File.separator).append(cmdName);
            if (parameters != null && parameters.length > 0) {
                // An embedded single quote is written as '\'' (close the quote, add an escaped
                // quote, reopen it), so it's becomes 'it'\''s'.
                for (String para : parameters) {
                    // 单引号包裹参数，避免被shell解释
                    command.append(" '").append(String.valueOf(para).replace("'", "'\\''")).append("'");
                }
            }
            logger.info(HikLog.toLog(HikLog.message("runShell",new String[]{"commond"})), command);
            // Running through /bin/sh -c lets the shell interpret the ';' and the quoting instead
            // of the tokenizer that Runtime.exec uses.
            String[] cmdArray = { "/bin/sh", "-c", command.toString() };
            Process process = Runtime.getRuntime().exec(cmdArray);
            InputStream stdout = null;
            InputStream stderr = null;
            try {
                stdout = process.getInputStream();
                stderr = process.getErrorStream();
                StreamGobbler inputGobbler = new StreamGobbler(stdout);
                StreamGobbler errorGobbler = new StreamGobbler(stderr);
                errorGobbler.start();
                inputGobbler.start();
                // There is no timeout here, unlike in runCmd; the call blocks until the script
                // ends.
                int value = process.waitFor();
                if (value != 0) {
                        logger.warn(HikLog.toLog(HikLog.message("cmd return is not equal 0.",new String[]{"value"})), value);
                        throw new BicRuntimeException("cmd return is not equal 0, value=" + value, "0x0023700c");
                    }
                logger.debug(HikLog.toLog(HikLog.message("runtime return",new String[]{"value"})),value);
            } catch (Exception e) {
                // This handler catches everything in the try, including the non-zero-exit
                // exception above, so that case also reaches the caller as run shell Process
                // error.
                logger.warn(HikLog.toLog("0x0023700c",HikLog.message("run shell Process error",new String[]{})), e);
                throw new BicRuntimeException("run shell Process error", "0x0023700c");
            } finally {
                if (process != null) {
                    process.destroy();
                }
                if (stdout != null) {
                    stdout.close();
                }
                if (stderr != null) {
                    stderr.close();
                }
            }
        
        }catch(BicRuntimeException ex){
        	throw ex;
        } catch (IOException e) {
            logger.warn(HikLog.toLog(HikLog.message("Runtime exec exception",new String[]{})), e);
            throw new BicRuntimeException("Runtime exec exception", "0x0023700c");
        }
        return true;
    }

}
