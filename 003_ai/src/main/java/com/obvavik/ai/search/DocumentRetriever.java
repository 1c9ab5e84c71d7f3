package com.obvavik.ai.search;

import com.obvavik.ai.util.Help;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads Markdown help articles in ranked order, one per distinct path.
 */
public final class DocumentRetriever {

  private final static Logger LOGGER = LoggerFactory.getLogger(DocumentRetriever.class);

  /**
   * Retrieve all the documents as Markdown for a list of ranked documents.
   *
   * @param rankedDocuments the ranked documents to load
   * @return the Markdown content of each distinct document that could be loaded
   */
  public static List<String> retrieveContent(List<RankedDocument> rankedDocuments) {
    List<String> contents = new ArrayList<>(rankedDocuments.size());
    Set<String> included = new HashSet<>();

    for (RankedDocument rankedDocument : rankedDocuments) {
      String path = rankedDocument.path();
      // Several ranked documents can share a path; only the first occurrence is loaded.
      if (!included.contains(path)) {
        try {
          String article = Help.loadArticleAsMarkdown(path);
          contents.add(article);
        } catch (IOException ex) {
          // A failed load is logged and skipped, so the result can be shorter than the input and
          // indexes need not line up.
          LOGGER.error("Failed to load article {}", path, ex);
        }
        // The path is recorded even on failure, so a broken article is not retried.
        included.add(path);
      }
    }

    return contents;
  }

}
