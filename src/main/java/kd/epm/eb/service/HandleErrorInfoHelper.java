/*
 * Marks an upgrade result as failed, with the exception message as its log and the stack trace,
 * one frame per CRLF-ended line, as its error info.
 */
package kd.epm.eb.service;

import kd.bos.service.upgrade.UpgradeResult;

public class HandleErrorInfoHelper {

    public static void handle(UpgradeResult result, Exception e){
        result.setSuccess(false);
        StackTraceElement[] arr = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ele : arr) {
            sb.append(ele.toString()).append("\r\n");
        }
        result.setLog(e.getMessage());
        result.setErrorInfo(sb.toString());
    }
}
