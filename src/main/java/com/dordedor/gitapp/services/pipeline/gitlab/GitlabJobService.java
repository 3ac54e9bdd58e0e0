/*
 * Fetches the jobs of one GitLab pipeline from the GitLab REST API and stores them as DBGitlabJob
 * rows linked to that pipeline. Both public entry points make one request, parse the job list, and
 * fill in the pipeline's commit title and URL from the jobs while the title is missing, saving the
 * pipeline through GitlabPipelineService. addJobsForPipeline creates a row for every job.
 * reindexJobsForPipeline updates rows whose job id is already stored and creates the rest. New
 * rows copy the pipeline's stored access token and secret key as they are, not decoded.
 */
package com.dordedor.gitapp.services.pipeline.gitlab;

import com.dordedor.gitapp.deserializer.pipelines.gitlab.CustomGitlabJobDeserializer;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabJob;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;
import com.dordedor.gitapp.models.pipelines.gitlab.GitlabJobDTO;
import com.dordedor.gitapp.services.CryptoService;
import com.dordedor.gitapp.util.ObjectMapperUtil;
import com.dordedor.gitapp.util.PipelineUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitlabJobService {
    /**
     * The project id fills the first slot and the pipeline id the second. Project 12 and pipeline
     * 345 give the path ".../projects/12/pipelines/345/jobs".
     */
    private final String BASE_URL = "https://gitlab.com/api/v4/projects/%d/pipelines/%d/jobs";
    private final GitlabJobDAO dao;
    private final CryptoService cryptoService;
    private final GitlabPipelineService pipelineService;
    private final static Logger log = LoggerFactory.getLogger(GitlabJobService.class);

    @Inject
    public GitlabJobService(GitlabJobDAO dao, CryptoService cryptoService, GitlabPipelineService pipelineService) {
        this.dao = dao;
        this.cryptoService = cryptoService;
        this.pipelineService = pipelineService;
    }

    /**
     * An empty list, whether from a failed request, unreadable JSON or no jobs, is logged and
     * leaves the database untouched.
     */
    public void addJobsForPipeline(DBGitlabPipeline pipeline) {
        String response = makeRequest(pipeline);
        List<GitlabJobDTO> jobs = getJobsDTOFromJson(response);
        if (jobs.isEmpty()) {
            log.warn("Can't get jobs for pipeline id: " + pipeline.getPipelineId());
            return;
        }
        String accessToken = pipeline.getAccessToken();
        String secretKey = pipeline.getSecretKey();
        for (GitlabJobDTO job : jobs) {

            job.setAccessToken(accessToken);
            job.setSecretKey(secretKey);

            // The title is taken from the first job whose own title is non-empty. Once it is set,
            // later jobs skip this step. The reassignment makes later saves and links use the
            // entity returned by the save.
            if (Objects.isNull(pipeline.getCommitTitle()) || pipeline.getCommitTitle().isEmpty()) {
                pipeline.setCommitTitle(job.getCommitTitle());
                pipeline.setCommitUrl(job.getCommitUrl());
                pipeline = pipelineService.save(pipeline);
            }
            saveJobToDb(job, pipeline);
        }
    }

    public void reindexJobsForPipeline(DBGitlabPipeline pipeline) {
        String response = makeRequest(pipeline);
        List<GitlabJobDTO> jobs = getJobsDTOFromJson(response);
        if (jobs.isEmpty()) {
            log.warn("Can't reindex jobs for pipeline id: " + pipeline.getPipelineId());
            return;
        }
        String accessToken = pipeline.getAccessToken();
        String secretKey = pipeline.getSecretKey();
        for (GitlabJobDTO jobDTO : jobs) {

            // The lookup uses only the GitLab job id, not the pipeline, and returns the first
            // match.
            DBGitlabJob job = findJobByJobsId(jobDTO.getJobId());

            if (Objects.isNull(pipeline.getCommitTitle()) || pipeline.getCommitTitle().isEmpty()) {
                pipeline.setCommitTitle(jobDTO.getCommitTitle());
                pipeline.setCommitUrl(jobDTO.getCommitUrl());
                pipeline = pipelineService.save(pipeline);
            }

            // An existing row gets new status, stage, timing and web URL. Its name, ref and
            // credentials are left as first saved.
            if (Objects.nonNull(job)) {
                updateJob(jobDTO, job);
            } else {
                jobDTO.setAccessToken(accessToken);
                jobDTO.setSecretKey(secretKey);

                saveJobToDb(jobDTO, pipeline);
            }

        }
    }

    public DBGitlabJob[] getJobsByPipelinesId(long id) {
        return dao.getJobsByPipelinesId(id);
    }

    public void deleteJob(DBGitlabJob job) {
        dao.deleteJob(job);
    }

    /**
     * Returns null when no row matches, which the caller checks for.
     */
    private DBGitlabJob findJobByJobsId(long id) {
        DBGitlabJob[] jobs = dao.findByJobsId(id);
        if (jobs.length != 0) {
            return jobs[0];
        } else {
            return null;
        }
    }

    /**
     * A non-null, non-empty token is decrypted with the pipeline's secret key and sent through the
     * GitLab private-data call. Otherwise the public call is used.
     */
    private String makeRequest(DBGitlabPipeline pipeline) {
        String url = makeFullUrlForPipelinesJobs(pipeline);
        String accessToken = pipeline.getAccessToken();
        String responseInJson = "";
        if (Objects.nonNull(accessToken) && !accessToken.isEmpty()) {
            String decodedAccessToken = decodeAccessToken(pipeline);
            responseInJson = PipelineUtil.getGitlabPrivateRepoPipelinesData(url, decodedAccessToken);
        } else {
            responseInJson = PipelineUtil.getPublicRepoPipelinesData(url);
        }
        return responseInJson;
    }

    private String makeFullUrlForPipelinesJobs(DBGitlabPipeline pipeline) {
        Long projectId = pipeline.getProjectId();
        Long pipelineId = pipeline.getPipelineId();
        return String.format(BASE_URL, projectId, pipelineId);
    }

    /**
     * Expects a JSON array. An empty string or a read error gives an empty list.
     */
    private List<GitlabJobDTO> getJobsDTOFromJson(String json) {
        if (json.isEmpty()) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(GitlabJobDTO.class, new CustomGitlabJobDeserializer());
        try {
            return objectMapper.readValue(json, new TypeReference<List<GitlabJobDTO>>() {});
        } catch (IOException e) {
            log.warn("Can't get objects from json: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Copies every DTO field into a freshly created row and returns the saved entity.
     */
    private DBGitlabJob saveJobToDb(GitlabJobDTO jobDTO, DBGitlabPipeline pipeline) {
        DBGitlabJob job = dao.create();

        job.setJobId(jobDTO.getJobId());
        job.setStatus(jobDTO.getStatus());
        job.setStage(jobDTO.getStage());
        job.setName(jobDTO.getName());
        job.setRef(jobDTO.getRef());
        job.setCreatedAt(jobDTO.getCreatedAt());
        job.setStartedAt(jobDTO.getStartedAt());
        job.setFinishedAt(jobDTO.getFinishedAt());
        job.setDuration(jobDTO.getDuration());
        job.setWebUrl(jobDTO.getWebUrl());
        job.setAccessToken(jobDTO.getAccessToken());
        job.setSecretKey(jobDTO.getSecretKey());
        job.setGitlabPipeline(pipeline);
        return dao.save(job);
    }

    private DBGitlabJob updateJob(GitlabJobDTO jobDTO, DBGitlabJob job) {
        job.setStatus(jobDTO.getStatus());
        job.setStage(jobDTO.getStage());
        job.setCreatedAt(jobDTO.getCreatedAt());
        job.setStartedAt(jobDTO.getStartedAt());
        job.setFinishedAt(jobDTO.getFinishedAt());
        job.setDuration(jobDTO.getDuration());
        job.setWebUrl(jobDTO.getWebUrl());
        return dao.save(job);
    }

    private String decodeAccessToken(DBGitlabPipeline pipeline) {
        return cryptoService.decode(pipeline.getAccessToken(), pipeline.getSecretKey());
    }
}
