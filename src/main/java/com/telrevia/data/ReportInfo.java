/*
 * Plain holder for one report's text, people, times and status; ptname and reporttype start empty,
 * while the other strings start null.
 */
package com.telrevia.data;

public class ReportInfo {

    public int errorCode;
    public String ptname = "";
    public String ptid;
    public String approvaldttm;
    public String conclusion;
    public String createdttm;
    public String reporttext;
    public String reportername;
    public String reporttype = "";
    public String transcribedmessage;
    public int examstatus = 0;
    public int hasreportpdf = 0;
}
