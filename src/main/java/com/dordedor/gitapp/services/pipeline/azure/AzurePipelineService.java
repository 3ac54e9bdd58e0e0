/*
 * Fetches a repository's pipeline list from the Azure DevOps REST API and stores each pipeline as
 * a row linked to that repository. The request URL is built from the organization and project
 * segments of the repository URL. Private repositories use the decrypted access token, and public
 * ones an unauthenticated call. The response is trimmed by PipelineUtil and deserialized into
 * DTOs, and a missing token, an empty response or unparsable JSON yields an empty list. Reindexing
 * keeps existing rows and adds only pipelines whose Azure ID is not stored yet.
 */
package com.dordedor.gitapp.services.pipeline.azure;

import com.dordedor.gitapp.deserializer.pipelines.azure.CustomAzurePipelineDeserializer;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.pipelines.azure.AzurePipelineDTO;
import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.dordedor.gitapp.services.CryptoService;
import com.dordedor.gitapp.util.ObjectMapperUtil;
import com.dordedor.gitapp.util.PipelineUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AzurePipelineService {

    private static final String BASE_URL = "https://dev.azure.com/%s";
    private static final String PATH_OF_URL_FOR_GET_PIPELINES = "/_apis/pipelines";
    private static final String PARAMS_API_VERSION = "?api-version=6.1-preview";
    private static final int POSITION_OF_ORGANIZATION = 2;
    private static final int POSITION_OF_PROJECT = 3;

    private final AzurePipelineDAO dao;
    private final CryptoService cryptoService;

    private static final Logger log = LoggerFactory.getLogger(AzurePipelineService.class);

    @Inject
    public AzurePipelineService(AzurePipelineDAO dao, CryptoService cryptoService) {
        this.dao = dao;
        this.cryptoService = cryptoService;

    }

    /**
     * Returns only the rows saved by this call. When the fetch yields nothing, it logs a warning
     * and saves nothing.
     */
    public List<DBAzurePipeline> addPipelinesForRepository(DBRepoData repository) {
        List<AzurePipelineDTO> pipelines = getPipelinesDTOFromRepository(repository);
        if (pipelines.isEmpty()) {
            log.warn("Can't get pipeline for " + repository.getUrlName());
            return Collections.emptyList();
        }

        List<DBAzurePipeline> addedPipelines = new ArrayList<>();
        for (AzurePipelineDTO pipelineDTO : pipelines) {
            DBAzurePipeline pipeline = savePipelineToDb(pipelineDTO, repository);
            addedPipelines.add(pipeline);
        }

        return addedPipelines;
    }

    /**
     * With no stored rows, this falls back to a full add. Otherwise it fetches again and appends
     * only pipelines not yet stored. Existing rows are returned as they are and are not updated
     * from the fetched data.
     */
    public List<DBAzurePipeline> reindexPipelinesForRepository(DBRepoData repository) {
        DBAzurePipeline[] existPipelines = dao.getAllPipelinesForRepository(repository.getID());
        List<DBAzurePipeline> allPipelines = new ArrayList<>(Arrays.asList(existPipelines));

        if (allPipelines.isEmpty()) {
            List<DBAzurePipeline> addedPipelines = addPipelinesForRepository(repository);
            if (addedPipelines.isEmpty()) {
                log.warn("Repository hasn't pipelines: " + repository.getUrlName());
                return allPipelines;
            }
            allPipelines.addAll(addedPipelines);
            return allPipelines;
        }

        List<AzurePipelineDTO> dtos = getPipelinesDTOFromRepository(repository);
        for (AzurePipelineDTO dto : dtos) {
            // The lookup uses only PIPELINE_ID, so a pipeline ID already stored under any
            // repository is skipped here.
            DBAzurePipeline[] pipelines = dao.getPipelineByPipelineId(dto.getPipelineId());
            if (pipelines.length == 0) {
                DBAzurePipeline pipeline = savePipelineToDb(dto, repository);
                allPipelines.add(pipeline);
            }
        }

        return allPipelines;
    }

    public void deletePipeline(DBAzurePipeline pipeline) {
        dao.delete(pipeline);
    }

    public DBAzurePipeline getPipelineById(int id) {
        return dao.getPipelineById(id);
    }

    public DBAzurePipeline[] getAllPipelinesForRepository(int id) {
        return dao.getAllPipelinesForRepository(id);
    }

    private List<AzurePipelineDTO> getPipelinesDTOFromRepository(DBRepoData repository) {
        String url = makeFullUrl(repository);
        String response = "";

        boolean isNeededAccessToken = PipelineUtil.isNeededAccessToken(repository);
        String accessToken = repository.getAccessToken();
        if (isNeededAccessToken) {
            // A private repository without a stored token returns an empty list before any request
            // is made.
            if (Objects.isNull(accessToken) || accessToken.isEmpty()) {
                log.error("Can't get pipeline. Need access token. Repository is private: " + repository.getUrlName());
                return Collections.emptyList();
            }
            String decodedAccessToken = decodeAccessToken(repository);
            response = PipelineUtil.getAzurePrivateRepoPipelinesData(url, decodedAccessToken);
        } else {
            response = PipelineUtil.getPublicRepoPipelinesData(url);
        }
        return parsePipelinesData(response);
    }

    private DBAzurePipeline savePipelineToDb(AzurePipelineDTO pipelineDTO, DBRepoData repository) {
        DBAzurePipeline pipeline = dao.create();
        pipeline.setPipelineId(pipelineDTO.getPipelineId());
        pipeline.setRevision(pipelineDTO.getRevision());
        pipeline.setName(pipelineDTO.getName());
        pipeline.setWebUrl(pipelineDTO.getWebUrl());
        // Copies the repository's stored, still encoded token together with its secret key, not
        // the decoded token.
        pipeline.setAccessToken(repository.getAccessToken());
        pipeline.setSecretKey(repository.getSecretKey());
        pipeline.setRepository(repository);

        return dao.save(pipeline);
    }

    private List<AzurePipelineDTO> parsePipelinesData(String json) {
        // An empty response, such as when no request was made or nothing came back, gives an empty
        // list without parsing.
        if (json.isEmpty()) return Collections.emptyList();

        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(
                AzurePipelineDTO.class,
                new CustomAzurePipelineDeserializer());

        try {
            // The TypeReference needs a JSON list, so what getTruncatedJson returns must be an
            // array of pipeline objects.
            String truncatedJson = PipelineUtil.getTruncatedJson(json);
            return objectMapper.readValue(truncatedJson, new TypeReference<List<AzurePipelineDTO>>() {
            });
        } catch (IOException e) {
            log.warn("Can't get objects from json: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private String makeFullUrl(DBRepoData repository) {
        return new StringBuilder()
                .append(String.format(BASE_URL, getRepositoriesPath(repository.getUrlName())))
                .append(PATH_OF_URL_FOR_GET_PIPELINES)
                .append(PARAMS_API_VERSION)
                .toString();
    }

    /**
     * A URL with fewer than four slash-separated segments throws ArrayIndexOutOfBoundsException,
     * which is not caught on this path.
     */
    private String getRepositoriesPath(String url) {
        String[] urlParts = url.split("/+");
        String organization = urlParts[POSITION_OF_ORGANIZATION];
        String project = urlParts[POSITION_OF_PROJECT];
        return organization + "/" + project;
    }

    private String decodeAccessToken(DBRepoData repository) {
        // The stored token is decrypted with the secret key kept on the same repository row.
        return cryptoService.decode(repository.getAccessToken(), repository.getSecretKey());
    }
}
