/*
 * Carries one job-wanted video entry: the wanted job, its salary ceiling, the video and cover
 * references, a preview height and the nested job seeker. Every field has a plain getter and
 * setter that suit bean-style mapping, and no value is checked or converted. Numeric fields
 * default to 0 and object fields to null until set.
 */
package com.bravivio.hzz.entity;

/**
 * 求职意向（人才视频），user 为嵌套的求职者。
 */
public class JobWantEntity {

    /**
     * jobId : 1
     * userId : 1
     * jobName : java开发工程师
     * jobSalaryMax : 10
     * videoFile :
     * videoImage :
     * preHeight : 240
     */

    private int jobId;
    private int userId;
    private String jobName;
    /**
     * Stored as a double, so the sample value 10 reads back as 10.0.
     */
    private double jobSalaryMax;
    private String videoFile;
    private String videoImage;
    /**
     * A plain int whose unit the code does not state; the sample holds 240.
     */
    private int preHeight;
    /**
     * Null until set, so callers reading the job seeker's data must check it first.
     */
    private UserEntity user;

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public double getJobSalaryMax() {
        return jobSalaryMax;
    }

    public void setJobSalaryMax(double jobSalaryMax) {
        this.jobSalaryMax = jobSalaryMax;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public int getPreHeight() {
        return preHeight;
    }

    public void setPreHeight(int preHeight) {
        this.preHeight = preHeight;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }
}
