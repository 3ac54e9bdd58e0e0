/*
 * Fetches a repository's pipelines from the GitLab REST API, turns the JSON into GitlabPipelineDTO
 * objects and stores them as DBGitlabPipeline rows through GitlabPipelineDAO. The project URL is
 * built from the repository's url name. Private repositories are queried with the access token
 * decoded through CryptoService, while the encoded token and secret key are copied onto each new
 * row. Reindexing asks only for pipelines updated after the update time of the first row the DAO
 * returns as last updated, updating rows matched by pipeline id and creating the rest; with
 * nothing stored it falls back to a full add.
 */
package com.dordedor.gitapp.services.pipeline.gitlab;

import com.dordedor.gitapp.deserializer.pipelines.gitlab.CustomGitlabPipelineDeserializer;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;
import com.dordedor.gitapp.models.pipelines.gitlab.GitlabPipelineDTO;
import com.dordedor.gitapp.services.CryptoService;
import com.dordedor.gitapp.util.ObjectMapperUtil;
import com.dordedor.gitapp.util.PipelineUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitlabPipelineService {

    /**
     * The %s slot takes the whole project path with its slashes encoded, as built by
     * getRepositoriesPath, so a nested namespace fits in one path segment.
     */
    private final String BASE_URL = "https://gitlab.com/api/v4/projects/%s/pipelines";
    /**
     * Index in the split url name where the project path starts, after the scheme and host pieces.
     */
    private final int START_PATH_POSITION_IN_URL = 2;
    private final String ENCODED_SLASH = "%2F";
    private final CryptoService cryptoService;
    private final GitlabPipelineDAO dao;

    private static final Logger log = LoggerFactory.getLogger(GitlabPipelineService.class);

    @Inject
    public GitlabPipelineService(GitlabPipelineDAO dao, CryptoService cryptoService) {
        this.dao = dao;
        this.cryptoService = cryptoService;
    }

    /**
     * Returns only the rows stored by this call; an empty list means a private repository had no
     * token, or the response was empty, unparsable or held no pipelines, and nothing is stored
     * then.
     */
    public List<DBGitlabPipeline> addPipelinesForRepository(DBRepoData repository) {
        String url = makeFullUrl(repository);
        String response = "";
        boolean isNeededAccessToken = PipelineUtil.isNeededAccessToken(repository);
        String accessToken = repository.getAccessToken();

        if (isNeededAccessToken) {
            if (Objects.isNull(accessToken) || accessToken.isEmpty()) {
                log.error("Can't get pipeline. Need access token. Repository is private: " + repository.getUrlName());
                return Collections.emptyList();
            }

            // The request needs the plain token, but the rows keep the encoded one read above.
            String decodedAccessToken = decodeAccessToken(repository);
            response = PipelineUtil.getGitlabPrivateRepoPipelinesData(url, decodedAccessToken);
        } else {
            response = PipelineUtil.getPublicRepoPipelinesData(url);
        }

        List<GitlabPipelineDTO> pipelines = getPipelinesDTOsFromJson(response);

        if (pipelines.isEmpty()) {
            log.warn("Can't get pipeline for " + repository.getUrlName());
            return Collections.emptyList();
        }

        List<DBGitlabPipeline> addedPipelines = new ArrayList<>();

        for (GitlabPipelineDTO pipelineDTO : pipelines) {
            // Public repositories store no token or key on their rows.
            if (isNeededAccessToken) {
                pipelineDTO.setAccessToken(accessToken);
                pipelineDTO.setSecretKey(repository.getSecretKey());
            }
            DBGitlabPipeline pipeline = savePipelineToDb(pipelineDTO, repository);
            addedPipelines.add(pipeline);
        }

        return addedPipelines;
    }

    /**
     * Returns the rows updated or created from the response, which is an empty list when the
     * response is empty or unparsable.
     */
    public List<DBGitlabPipeline> reindexPipelinesForRepository(DBRepoData repository) {
        DBGitlabPipeline[] pipelines = dao.getLastUpdatedPipelineForRepositoriesId(repository.getID());

        // No stored pipelines yet: add all pipelines of the repository instead
        if (pipelines.length == 0) {
            List<DBGitlabPipeline> gitlabPipelines = addPipelinesForRepository(repository);

            if (gitlabPipelines.isEmpty()) {
                log.warn("Repository hasn't pipelines: " + repository.getUrlName());
            }

            return gitlabPipelines;
        }

        // Only the first row's update time is used as the cutoff, so the query is limited to
        // pipelines changed since then.
        String updatedDate = getDateInISOFormat(pipelines[0].getUpdatedAt());

        String url = makeFullUrl(repository) + "?updated_after=" + updatedDate;

        String accessToken = repository.getAccessToken();
        String decodedAccessToken = decodeAccessToken(repository);
        String response = "";

        // Unlike the full add, the token's presence alone picks the private request here, not
        // PipelineUtil.isNeededAccessToken.
        if (Objects.isNull(accessToken) || accessToken.isEmpty()) {
            response = PipelineUtil.getPublicRepoPipelinesData(url);
        } else {
            response = PipelineUtil.getGitlabPrivateRepoPipelinesData(url, decodedAccessToken);
        }

        List<DBGitlabPipeline> updatedPipelines = new ArrayList<>();
        List<GitlabPipelineDTO> pipelineDTOs = getPipelinesDTOsFromJson(response);

        // Pipelines from the response that aren't in the db yet are added as new ones
        for (GitlabPipelineDTO pipelineDTO : pipelineDTOs) {
            DBGitlabPipeline pipeline = findByPipelinesId(pipelineDTO.getPipelineId());

            if (Objects.nonNull(pipeline)) {
                DBGitlabPipeline updatedPipeline = updatePipelineInDb(pipelineDTO, pipeline);

                updatedPipelines.add(updatedPipeline);
                continue;
            }

            if (Objects.nonNull(repository.getAccessToken())) {
                pipelineDTO.setAccessToken(accessToken);
                pipelineDTO.setSecretKey(repository.getSecretKey());
            }

            DBGitlabPipeline newPipeline = savePipelineToDb(pipelineDTO, repository);

            updatedPipelines.add(newPipeline);
        }

        return updatedPipelines;
    }

    public DBGitlabPipeline[] getAllPipelinesForRepo(int id) {
        return dao.getAllPipelinesForRepositoriesId(id);
    }

    public DBGitlabPipeline[] getLastUpdatedPipelines(Query query) {
        return dao.getLastUpdatedPipelines(query);
    }

    public void deletePipeline(DBGitlabPipeline pipeline) {
        dao.deletePipeline(pipeline);
    }

    public DBGitlabPipeline save(DBGitlabPipeline pipeline) {
        return dao.save(pipeline);
    }

    //create date in ISO 8601 format (UTC, without milliseconds)
    private String getDateInISOFormat(Date date) {
        // Dropping the milliseconds can move the cutoff back by under a second, so the stored row
        // may come back in the response; it is then matched by pipeline id and updated, not
        // duplicated.
        DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();

        return formatter.print(dateTime);
    }

    /**
     * Returns the first row with this GitLab pipeline id, or null when none is stored; further
     * matches are ignored.
     */
    private DBGitlabPipeline findByPipelinesId(long id) {
        DBGitlabPipeline[] pipelines = dao.findByPipelinesId(id);

        if (pipelines.length != 0) {
            return pipelines[0];
        }

        return null;
    }

    private String makeFullUrl(DBRepoData repository) {
        String path = getRepositoriesPath(repository.getUrlName());

        return String.format(BASE_URL, path);
    }

    private String getRepositoriesPath(String url) {
        String[] urlParts = url.split("/+");
        StringBuilder path = new StringBuilder();

        for (int i = START_PATH_POSITION_IN_URL; i < urlParts.length; i++) {
            path.append(urlParts[i]);

            // The separator goes only between pieces, never after the last.
            if (i < (urlParts.length - 1)) {
                path.append(ENCODED_SLASH);
            }
        }

        return path.toString();
    }

    private List<GitlabPipelineDTO> getPipelinesDTOsFromJson(String json) {
        // An empty body means the request yielded nothing; a parse failure is logged and also
        // gives an empty list, so callers can't tell the two apart.
        if (json.isEmpty()) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(GitlabPipelineDTO.class, new CustomGitlabPipelineDeserializer());
        try {
            return objectMapper.readValue(json, new TypeReference<List<GitlabPipelineDTO>>() {
            });
        } catch (IOException e) {
            log.warn("Can't get objects from json: " + e.getMessage());
        }

        return Collections.emptyList();
    }

    /**
     * Copies only sha, status, update time and web url; pipeline id, ref, creation time,
     * repository, token and key keep their stored values.
     */
    private DBGitlabPipeline updatePipelineInDb(GitlabPipelineDTO pipelineDTO, DBGitlabPipeline pipeline) {
        pipeline.setSha(pipelineDTO.getSha());
        pipeline.setStatus(pipelineDTO.getStatus());
        pipeline.setUpdatedAt(pipelineDTO.getUpdatedAt());
        pipeline.setWebUrl(pipelineDTO.getWebUrl());

        return dao.save(pipeline);
    }

    private DBGitlabPipeline savePipelineToDb(GitlabPipelineDTO pipelineDTO, DBRepoData repository) {
        // The row from create is filled in and then saved, and the saved row is returned.
        DBGitlabPipeline pipeline = dao.create();

        pipeline.setPipelineId(pipelineDTO.getPipelineId());
        pipeline.setProjectId(pipelineDTO.getProjectId());
        pipeline.setSha(pipelineDTO.getSha());
        pipeline.setRef(pipelineDTO.getRef());
        pipeline.setStatus(pipelineDTO.getStatus());
        pipeline.setCreatedAt(pipelineDTO.getCreatedAt());
        pipeline.setUpdatedAt(pipelineDTO.getUpdatedAt());
        pipeline.setWebUrl(pipelineDTO.getWebUrl());
        pipeline.setRepository(repository);
        pipeline.setAccessToken(pipelineDTO.getAccessToken());
        pipeline.setSecretKey(pipelineDTO.getSecretKey());

        return dao.save(pipeline);
    }

    /**
     * The stored token is kept encoded and is decoded with the repository's own secret key each
     * time a request needs it.
     */
    private String decodeAccessToken(DBRepoData repository) {
        return cryptoService.decode(repository.getAccessToken(), repository.getSecretKey());
    }
}
