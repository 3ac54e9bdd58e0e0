/*
 * Fetches Azure DevOps pipeline runs over HTTP and stores them as DBAzureRun rows through
 * AzureRunDAO. For a pipeline it first requests the list of run ids, then the details of each run,
 * then the commit of each new run, whose message and URL are copied onto the run before it is
 * saved. Every URL is built from the organization and project found in the repository's URL name.
 * Requests carry the pipeline's decoded access token when it has one and are sent without it
 * otherwise. Empty responses and JSON read errors are logged and become empty results, so the
 * affected items are skipped.
 */
package com.dordedor.gitapp.services.pipeline.azure;

import com.dordedor.gitapp.deserializer.pipelines.azure.CustomAzureCommitDeserializer;
import com.dordedor.gitapp.deserializer.pipelines.azure.CustomAzureRunDeserializer;
import com.dordedor.gitapp.deserializer.pipelines.azure.CustomAzureRunIdDeserializer;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.pipelines.azure.AzureCommitDTO;
import com.dordedor.gitapp.models.pipelines.azure.AzureRunDTO;
import com.dordedor.gitapp.models.pipelines.azure.AzureRunIdDTO;
import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.dordedor.gitapp.models.pipelines.azure.DBAzureRun;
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
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AzureRunService {
    /**
     * The %s receives "organization/project" as produced by getRepositoriesPath.
     */
    private final static String BASE_URL = "https://dev.azure.com/%s";
    private final static String PATH_OF_URL_FOR_GET_LIST_OF_RUNS_FOR_PIPELINE = "/_apis/pipelines/%d/runs";
    private final static String PATH_OF_URL_FOR_GET_RUN_BY_ID = "/_apis/pipelines/%d/runs/%d";
    private final static String PATH_OF_URL_FOR_GET_COMMIT = "/_apis/git/repositories/%s/commits/%s";

    /**
     * The same query string is appended to all three endpoint paths, so each request uses the same
     * API version.
     */
    private final static String PARAMS_API_VERSION = "?api-version=6.1-preview";

    private final static int POSITION_OF_ORGANIZATION = 2;
    private final static int POSITION_OF_PROJECT = 3;

    private final CryptoService cryptoService;
    private final AzureRunDAO dao;

    private final static Logger log = LoggerFactory.getLogger(AzureRunService.class);

    @Inject
    public AzureRunService(CryptoService cryptoService, AzureRunDAO dao) {
        this.cryptoService = cryptoService;
        this.dao = dao;
    }

    /**
     * Makes one list request, then one run request and one commit request per run. Runs whose
     * details can't be fetched or parsed are skipped. A new row is created for each remaining run
     * without looking for a stored row with the same run id; reindexRunsForPipeline is the path
     * that does that lookup.
     */
    public void addRunsForPipeline(DBAzurePipeline pipeline, DBRepoData repository) {
        List<AzureRunIdDTO> runsIds = getRunsIdForPipeline(pipeline, repository);
        for (AzureRunIdDTO runIdDTO : runsIds) {
            Optional<AzureRunDTO> optionalRunDTO = getRunDTO(pipeline, runIdDTO, repository);
            optionalRunDTO.ifPresent(runDTO -> {
                addCommitToRunDTO(runDTO, pipeline, repository);
                saveRunToDb(runDTO, pipeline);
            });
        }
    }

    public DBAzureRun[] getAllRunsForPipelinesId(Long id) {
        return dao.getAllRunsForPipelinesId(id);
    }

    /**
     * When no stored run is returned, this falls back to a full add. Otherwise the finish date of
     * the first returned row is the cutoff. Details for every listed run are fetched before
     * filtering, because the finish date only comes with the run details.
     */
    public void reindexRunsForPipeline(DBAzurePipeline pipeline, DBRepoData repository) {
        DBAzureRun[] lastUpdatedRun = dao.getLastUpdatedRunForPipeline(pipeline.getID());
        if (lastUpdatedRun.length == 0) {
            addRunsForPipeline(pipeline, repository);
            return;
        }
        List<AzureRunIdDTO> runsIds = getRunsIdForPipeline(pipeline, repository);
        List<AzureRunDTO> runDTOs = getRunDTOsFromRunIdsDTOs(runsIds, pipeline, repository);

        Date updatedDate = lastUpdatedRun[0].getFinishedDate();
        runDTOs = getFilteredRunDTOsAfterLastUpdatedDate(runDTOs, updatedDate);
        for (AzureRunDTO runDTO : runDTOs) {
            // Rows are matched by Azure run id. A match is updated in place and its commit is not
            // fetched again. A run with no stored row gets its commit fetched and is saved as new.
            DBAzureRun[] runs = dao.getRunByRunId(runDTO.getRunId());
            if (runs.length != 0) {
                updateRunInDB(runs[0], runDTO);
            } else {
                addCommitToRunDTO(runDTO, pipeline, repository);
                saveRunToDb(runDTO, pipeline);
            }
        }
    }

    public void deleteRun(DBAzureRun run) {
        dao.delete(run);
    }

    public DBAzureRun[] getLastUpdatedRuns(Query query) {
        return dao.getLastUpdatedRuns(query);
    }

    /**
     * If the commit can't be fetched or parsed, the DTO keeps the commit message and URL it
     * already had.
     */
    private void addCommitToRunDTO(AzureRunDTO runDTO, DBAzurePipeline pipeline, DBRepoData repository) {
        getCommitForRun(pipeline, runDTO, repository)
                .ifPresent(commitDTO -> {
                    runDTO.setCommitMessage(commitDTO.getCommitMessage());
                    runDTO.setCommitUrl(commitDTO.getCommitUrl());
                });
    }

    /**
     * Only the finish date, result and state are refreshed. Name, URLs and commit data keep the
     * values from the first save.
     */
    private void updateRunInDB(DBAzureRun run, AzureRunDTO runDTO) {
        run.setFinishedDate(runDTO.getFinishedDate());
        run.setResult(runDTO.getResult());
        run.setState(runDTO.getState());
        dao.save(run);
    }

    private List<AzureRunDTO> getRunDTOsFromRunIdsDTOs(List<AzureRunIdDTO> runsIds, DBAzurePipeline pipeline, DBRepoData repository) {
        List<AzureRunDTO> runDTOs = new ArrayList<>();
        for (AzureRunIdDTO runsId : runsIds) {
            Optional<AzureRunDTO> optionalRunDTO = getRunDTO(pipeline, runsId, repository);
            optionalRunDTO.ifPresent(runDTOs::add);
        }
        return runDTOs;
    }

    /**
     * Keeps runs that finished strictly after the cutoff. With a cutoff of 10:00, a run finished
     * at 10:00 is dropped and one finished at 10:01 is kept.
     */
    private List<AzureRunDTO> getFilteredRunDTOsAfterLastUpdatedDate(List<AzureRunDTO> runDTOs, Date updatedDate) {
        return runDTOs.stream()
                .filter(runDTO -> runDTO.getFinishedDate().after(updatedDate))
                .collect(Collectors.toList());
    }

    /**
     * The run's project id fills the repository segment of the commit URL, and the run's commit id
     * fills the commit segment.
     */
    private Optional<AzureCommitDTO> getCommitForRun(DBAzurePipeline pipeline, AzureRunDTO runDTO, DBRepoData repository) {
        String url = makeFullUrlForGetCommit(runDTO, repository);
        String response = makeRequest(pipeline, url);
        return parseCommitData(response);
    }

    private Optional<AzureRunDTO> getRunDTO(DBAzurePipeline pipeline, AzureRunIdDTO runId, DBRepoData repository) {
        String url = makeFullUrlForGetRunById(pipeline, runId, repository);
        String response = makeRequest(pipeline, url);
        return parseRunDTO(response);
    }

    /**
     * An empty list can mean a failed request, unreadable JSON or a pipeline with no runs. All
     * three are logged the same way.
     */
    private List<AzureRunIdDTO> getRunsIdForPipeline(DBAzurePipeline pipeline, DBRepoData repository) {
        String url = makeFullUrlForGetRunsId(pipeline, repository);
        String response = makeRequest(pipeline, url);
        List<AzureRunIdDTO> runsIds = parseRunIds(response);
        if (runsIds.isEmpty()) {
            log.warn("Can't get runs for pipeline name: " + pipeline.getName());
        }
        return runsIds;
    }

    /**
     * Credentials come from the pipeline, while the URL comes from the repository. A non-null,
     * non-empty token is decrypted with the pipeline's secret key and sent through the Azure
     * private-data call. Otherwise the public call is used.
     */
    private String makeRequest(DBAzurePipeline pipeline, String url) {
        String accessToken = pipeline.getAccessToken();
        if (Objects.nonNull(accessToken) && !accessToken.isEmpty()) {
            String decodedAccessToken = decodeAccessToken(pipeline);
            return PipelineUtil.getAzurePrivateRepoPipelinesData(url, decodedAccessToken);
        } else {
            return PipelineUtil.getPublicRepoPipelinesData(url);
        }
    }

    private String makeBaseUrlWithRepositoriesPath(DBRepoData repository) {
        String repositoriesPath = getRepositoriesPath(repository.getUrlName());
        return String.format(BASE_URL, repositoriesPath);
    }

    /**
     * For pipeline id 7 this yields the base URL followed by
     * "/_apis/pipelines/7/runs?api-version=6.1-preview".
     */
    private String makeFullUrlForGetRunsId(DBAzurePipeline pipeline, DBRepoData repository) {
        String baseUrl = makeBaseUrlWithRepositoriesPath(repository);
        String pathOfUrlForGetListOfRuns = String.format(PATH_OF_URL_FOR_GET_LIST_OF_RUNS_FOR_PIPELINE, pipeline.getPipelineId());
        return baseUrl + pathOfUrlForGetListOfRuns + PARAMS_API_VERSION;
    }

    private String makeFullUrlForGetRunById(DBAzurePipeline pipeline, AzureRunIdDTO runId, DBRepoData repository) {
        String baseUrl = makeBaseUrlWithRepositoriesPath(repository);
        String pathOfUrlForGetRunById = String.format(PATH_OF_URL_FOR_GET_RUN_BY_ID, pipeline.getPipelineId(), runId.getRunId());
        return baseUrl + pathOfUrlForGetRunById + PARAMS_API_VERSION;
    }

    private String makeFullUrlForGetCommit(AzureRunDTO runDTO, DBRepoData repository) {
        String baseUrl = makeBaseUrlWithRepositoriesPath(repository);
        String pathOfUrlForGetCommit = String.format(PATH_OF_URL_FOR_GET_COMMIT, runDTO.getProjectId(), runDTO.getCommitId());
        return baseUrl + pathOfUrlForGetCommit + PARAMS_API_VERSION;
    }

    /**
     * The URL name must split into at least four parts. A shorter one throws
     * ArrayIndexOutOfBoundsException here.
     */
    private String getRepositoriesPath(String url) {
        String[] urlParts = url.split("/+");
        String organization = urlParts[POSITION_OF_ORGANIZATION];
        String project = urlParts[POSITION_OF_PROJECT];
        return organization + "/" + project;
    }

    private String decodeAccessToken(DBAzurePipeline pipeline) {
        return cryptoService.decode(pipeline.getAccessToken(), pipeline.getSecretKey());
    }

    /**
     * Commit message and URL may still be null when the commit lookup failed. The row is linked to
     * its pipeline before the single save.
     */
    private void saveRunToDb(AzureRunDTO runDTO, DBAzurePipeline pipeline) {
        DBAzureRun run = dao.create();
        run.setRunId(runDTO.getRunId());
        run.setState(runDTO.getState());
        run.setResult(runDTO.getResult());
        run.setCreatedDate(runDTO.getCreatedDate());
        run.setFinishedDate(runDTO.getFinishedDate());
        run.setName(runDTO.getName());
        run.setWebUrl(runDTO.getWebUrl());
        run.setProjectId(runDTO.getProjectId());
        run.setRefName(runDTO.getRefName());
        run.setCommitId(runDTO.getCommitId());
        run.setCommitMessage(runDTO.getCommitMessage());
        run.setCommitUrl(runDTO.getCommitUrl());

        run.setAzurePipeline(pipeline);

        dao.save(run);
    }

    /**
     * The response goes through PipelineUtil.getTruncatedJson before it is read as a JSON array of
     * run ids.
     */
    private List<AzureRunIdDTO> parseRunIds(String json) {
        if (json.isEmpty()) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(AzureRunIdDTO.class, new CustomAzureRunIdDeserializer());
        try {
            String truncatedJson = PipelineUtil.getTruncatedJson(json);
            return objectMapper.readValue(truncatedJson, new TypeReference<List<AzureRunIdDTO>>() {
            });
        } catch (IOException e) {
            log.warn("Can't get objects from json: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * An empty response gives an empty Optional without building a mapper. The custom deserializer
     * is registered for AzureCommitDTO only.
     */
    private Optional<AzureCommitDTO> parseCommitData(String json) {
        if (json.isEmpty()) {
            return Optional.empty();
        }

        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(AzureCommitDTO.class, new CustomAzureCommitDeserializer());
        try {
            return Optional.of(objectMapper.readValue(json, AzureCommitDTO.class));
        } catch (IOException e) {
            log.warn("Can't get objects from json: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Same handling as the commit parser, but the custom run deserializer builds an AzureRunDTO.
     */
    private Optional<AzureRunDTO> parseRunDTO(String json) {
        if (json.isEmpty()) {
            return Optional.empty();
        }
        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(AzureRunDTO.class, new CustomAzureRunDeserializer());
        try {
            return Optional.of(objectMapper.readValue(json, AzureRunDTO.class));
        } catch (IOException e) {
            log.warn("Can't get objects from json: " + e.getMessage());
            return Optional.empty();
        }
    }
}
