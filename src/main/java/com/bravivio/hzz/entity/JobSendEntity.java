/*
 * Holds one job posting parsed from JSON by Gson. It carries salary and age bounds, a nested
 * AddressEntity and RecruiterEntity, and display values such as distance and praiseCount.
 * objectFromData reads one object and arrayJobSendEntityFromData reads a JSON array, and nested
 * objects are built into their own entity types in the same Gson pass. Every getter returns its
 * stored value unchanged. Some setters return the entity for chaining and the rest return nothing.
 */
package com.bravivio.hzz.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JobSendEntity {

    /**
     * jobSalaryMax : 10000
     * jobNature : 1
     * jobDateTime : null
     * addressId : 1
     * jobAgeMin : 18
     * jobSalaryInfo : 月薪6500>10000
     * jobSalaryMin : 6500
     * jobDetails : 负责维护编写调整原有数据库功能负责网站页面的修改维护网站功能模块添加删除新功能的实现
     * jobName : java开发工程师
     * personCount : 2
     * jobId : 1
     * recruiterId : 1
     * jobAgeMax : 23
     * jobNatureStr : 全职
     */

    private double jobSalaryMax;
    private int jobNature;
    private String jobDateTime;
    private int addressId;
    /**
     * jobAgeMin and jobAgeMax are stored exactly as parsed or set. The class keeps no relation
     * between them, and none between the two salary bounds either.
     */
    private int jobAgeMin;
    private String jobSalaryInfo;
    /**
     * The salary bounds are doubles, so JSON values such as 6500 and 6500.5 both parse.
     * jobSalaryInfo is a separate string and is never derived from these two fields.
     */
    private double jobSalaryMin;
    private String jobDetails;
    private String jobName;
    private String jobVideo;
    private String jobThumbUrl;
    private int personCount;
    private int jobId;
    private String jobFormal;
    private int recruiterId;
    private int jobAgeMax;
    private String jobNatureStr;
    /**
     * Parsed from a nested JSON object into AddressEntity. A missing key leaves null, so callers
     * must check before reading from it.
     */
    private AddressEntity address;
    /**
     * Built from the nested recruiter object in the same Gson call. It is held independently of
     * recruiterId, and setting one does not update the other.
     */
    private RecruiterEntity recruiter;
    /**
     * An int, so a fractional JSON number here makes Gson throw JsonSyntaxException instead of
     * rounding.
     */
    private int distance;
    private int praiseCount;
    private int preHeight;

    /**
     * Gson assigns fields by name through reflection, not through the setters. Absent keys leave
     * numbers at 0 and references at null, and a null or empty input string gives null.
     */
    public static JobSendEntity objectFromData(String str) {

        return new Gson().fromJson(str, JobSendEntity.class);
    }

    public static List<JobSendEntity> arrayJobSendEntityFromData(String str) {

        // The anonymous TypeToken keeps ArrayList<JobSendEntity> after erasure, so each element,
        // along with its nested address and recruiter, is built as a typed entity.
        Type listType = new TypeToken<ArrayList<JobSendEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public double getJobSalaryMax() {
        return jobSalaryMax;
    }

    public void setJobSalaryMax(double jobSalaryMax) {
        this.jobSalaryMax = jobSalaryMax;
    }

    public int getJobNature() {
        return jobNature;
    }

    public void setJobNature(int jobNature) {
        this.jobNature = jobNature;
    }

    public String getJobDateTime() {
        return jobDateTime;
    }

    public void setJobDateTime(String jobDateTime) {
        this.jobDateTime = jobDateTime;
    }

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public int getJobAgeMin() {
        return jobAgeMin;
    }

    public void setJobAgeMin(int jobAgeMin) {
        this.jobAgeMin = jobAgeMin;
    }

    public String getJobSalaryInfo() {
        return jobSalaryInfo;
    }

    public void setJobSalaryInfo(String jobSalaryInfo) {
        this.jobSalaryInfo = jobSalaryInfo;
    }

    public double getJobSalaryMin() {
        return jobSalaryMin;
    }

    public void setJobSalaryMin(double jobSalaryMin) {
        this.jobSalaryMin = jobSalaryMin;
    }

    public String getJobDetails() {
        return jobDetails;
    }

    public void setJobDetails(String jobDetails) {
        this.jobDetails = jobDetails;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int getPersonCount() {
        return personCount;
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getJobFormal() {
        return jobFormal;
    }

    public void setJobFormal(String jobFormal) {
        this.jobFormal = jobFormal;
    }

    public int getRecruiterId() {
        return recruiterId;
    }

    public void setRecruiterId(int recruiterId) {
        this.recruiterId = recruiterId;
    }

    public int getJobAgeMax() {
        return jobAgeMax;
    }

    public void setJobAgeMax(int jobAgeMax) {
        this.jobAgeMax = jobAgeMax;
    }

    public AddressEntity getAddress() {
        return address;
    }

    public void setAddress(AddressEntity address) {
        this.address = address;
    }

    public RecruiterEntity getRecruiter() {
        return recruiter;
    }

    public void setRecruiter(RecruiterEntity recruiter) {
        this.recruiter = recruiter;
    }

    public String getJobNatureStr() {
        return jobNatureStr;
    }

    public void setJobNatureStr(String jobNatureStr) {
        this.jobNatureStr = jobNatureStr;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Returns this so it can be chained with setJobVideo, setJobThumbUrl or setPraiseCount.
     */
    public JobSendEntity setDistance(int distance) {
        this.distance = distance;
        return this;
    }

    public String getJobVideo() {
        return jobVideo;
    }

    public JobSendEntity setJobVideo(String jobVideo) {
        this.jobVideo = jobVideo;
        return this;
    }

    public String getJobThumbUrl() {
        return jobThumbUrl;
    }

    /**
     * Returned later as stored. Unlike image paths in CompanyEntity and UserEntity, it gets no
     * ServerRequest.mainUrl prefix.
     */
    public JobSendEntity setJobThumbUrl(String jobThumbUrl) {
        this.jobThumbUrl = jobThumbUrl;
        return this;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public JobSendEntity setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
        return this;
    }

    public int getPreHeight() {
        return preHeight;
    }

    public void setPreHeight(int preHeight) {
        this.preHeight = preHeight;
    }
}
