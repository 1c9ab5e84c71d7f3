package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.data.FragmentChunk;
import com.obvavik.ai.data.PSMLFragmentChunker;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing embeddings
 * 
 */
public final class EmbeddingService {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingService.class);

  /**
   * Process the specified document and store, update or delete
   * embeddings in the VectorStore.
   * 
   * @param doc      The document to process
   */
  public void process(Embeddable doc) {
    // A null reader from resolve() means the document is gone, so its embeddings are removed
    // instead of stored. IO and embedding failures are only logged, so a failure for one document
    // never propagates to the caller.
    LOGGER.debug("Processing embeddings for: {}", doc);
    EmbeddingManager manager = EmbeddingManager.getInstance();
    EmbeddingCollection collection = EmbeddingCollection.DOCUMENTS;
    EmbeddingStore<TextSegment> store = manager.getEmbeddingStore(collection);
    ManifestStore manifest = ManifestStore.getInstance(AIConfig.getInstance());
    try (Reader r = doc.resolve()) {
      if (r != null) {
        storeEmbeddings(doc, r, manager, store, manifest);
      } else {
        removeEmbeddings(doc, store, manifest);
      }
    } catch (IOException | EmbeddingException ex) {
      LOGGER.error("Unable to load embeddings for document {}", doc, ex);
    }
  }

  /**
   * Stores the embeddings for the specified document in the VectorStore.
   * 
   * @param doc
   * @param r
   * @param manager
   * @param store
   * @param manifest
   */
  @SuppressWarnings("null")
  private void storeEmbeddings(Embeddable doc, Reader r, EmbeddingManager manager, EmbeddingStore<TextSegment> store,
      ManifestStore manifest) throws EmbeddingException {
    List<TextSegment> segments;
    try {
      segments = generate(doc, r);
    } catch (EmbeddingException ex) {
      // The manifest records the failure before rethrowing, so a document whose chunking fails is
      // never left showing its previous state.
      manifest.markError(doc, "Unable to generate chunks from document");
      throw ex;
    }

    // Error reported to the manifest, if any
    String error = null;
    // Generate embeddings
    LOGGER.debug("Generating embeddings for {}", doc);
    EmbeddingModel model = manager.getEmbeddingModel();
    try {
      // One batch call for all segments comes first. If it fails for any reason, the per-segment
      // loop in the catch block takes over.
      Response<List<Embedding>> response = model.embedAll(segments);
      List<Embedding> embeddings = response.content();
      // Extract the stable ids from the segments so that we can use the
      // same ids when storing the embeddings in the embedding store.
      List<String> ids = segments.stream()
          .map(seg -> seg.metadata().getUUID(Embeddings.ID_FIELD))
          .filter(Objects::nonNull)
          .map(UUID::toString)
          .toList();

      // Remove stale entries before adding the new ones.
      store.removeAll(new MetadataFilterBuilder(Embeddings.DOC_KEY_FIELD).isEqualTo(doc.getKey()));
      // Stale entries are removed even when there are no segments, so a document that now yields
      // no chunks ends up with nothing in the store.
      if (!segments.isEmpty()) {
        store.addAll(ids, embeddings, segments);
      }
      // The finally block marks the document again, so it is marked ready twice on success. That
      // is harmless, but the finally block decides the final state.
      manifest.markReady(doc);
      LOGGER.debug("Successfully stored {} chunks with metadata.", embeddings.size());
    } catch (Exception ex) {
      // Try to process one chunk at a time so that if
      // there is an error with one chunk we can continue
      // with the other chunks.
      error = "Unable to embed all at once";
      // In this fallback, stale entries are removed first and each segment is stored with its
      // stable id.
      LOGGER.debug("Error trying to embed all at once, trying one chunk at a time");
      boolean failed = false;
      try {
        store.removeAll(new MetadataFilterBuilder(Embeddings.DOC_KEY_FIELD).isEqualTo(doc.getKey()));
      } catch (Exception e) {
        failed = true;
        LOGGER.error("Unable to remove stale chunks for {}: {}", doc.getPath(), e.getMessage());
      }
      for (TextSegment segment : segments) {
        try {
          // Generate a vector for the segment
          Response<Embedding> response = model.embed(segment);
          // Store this individual embedding with its segment
          String id = segment.metadata().getUUID(Embeddings.ID_FIELD).toString();
          store.addAll(List.of(id), List.of(response.content()), List.of(segment));
          // A success clears the error only if no earlier step failed, so an earlier failure
          // followed by a later success is still recorded as an error.
          if (!failed)
            error = null;
        } catch (Exception e) {
          failed = true;
          error = "Unable to process individual chunks";
          // Catch the error to continue with the other segments.
          LOGGER.error("Unable to process {} {}: {}",
              doc.getPath(),
              segment.metadata().getUUID(Embeddings.ID_FIELD),
              e.getMessage());
          // The token figure is only a rough word count split on non-word characters, and is used
          // for logging the size of a failing chunk.
          LOGGER.error("{} chars  ~{} tokens", segment.text().length(), segment.text().split("\\W+").length);
        }
      }
    } finally {
      // This runs after either path, so the manifest always ends up as either ready or error for a
      // stored document.
      if (error != null)
        manifest.markError(doc, error);
      else
        manifest.markReady(doc);
    }
  }

  /**
   * Removes the embeddings for the specified document from the VectorStore.
   * 
   * @param doc
   * @param store
   * @param manifest
   */
  private void removeEmbeddings(Embeddable doc, EmbeddingStore<TextSegment> store, ManifestStore manifest) {
    // Removal matches on the document key, so every chunk of the document is deleted whatever its
    // fragment or sequence.
    store.removeAll(new MetadataFilterBuilder(Embeddings.DOC_KEY_FIELD).isEqualTo(doc.getKey()));
    LOGGER.debug("Removed chunks with metadata from {}", doc.getKey());
    manifest.markDeleted(doc);
  }

  /**
   * Generate chunks from the document.
   * 
   * @param doc
   * @param r
   * 
   * @return A list of TextSegments representing the document chunks.
   */
  private List<TextSegment> generate(Embeddable doc, Reader r) throws EmbeddingException {
    try {
      // Generate chunks from document
      PSMLFragmentChunker splitter = new PSMLFragmentChunker();
      List<FragmentChunk> chunks = splitter.process(r);

      // Get the document metadata
      Long uriid = doc.getUriid();
      @SuppressWarnings("null")
      Long groupid = doc.getGroupid();
      String groupName = doc.getGroupName();

      // Transform FragmentChunk to TextSegments for LangChain4j
      List<TextSegment> segmentsToEmbed = new ArrayList<>();
      for (FragmentChunk chunk : chunks) {
        // Build the metadata
        Metadata metadata = new Metadata();
        // The id depends only on the document, fragment and sequence, so re-embedding an unchanged
        // chunk reuses the same id. For example, fragment "2" with sequence 0 always maps to the
        // same UUID.
        UUID id = toUUID(doc, chunk.fragmentId(), chunk.sequence());
        String docKey = doc.getKey();
        metadata.put(Embeddings.ID_FIELD, id);
        metadata.put("key", docKey + ":" + chunk.fragmentId() + ":" + chunk.sequence());
        metadata.put(Embeddings.DOC_KEY_FIELD, docKey);
        metadata.put(Embeddings.FRAGMENT_FIELD, chunk.fragmentId());
        // This field is always 0, whatever the chunk's sequence. The real sequence is carried in
        // "key" and in the id.
        metadata.put("sequence", 0);
        metadata.put(Embeddings.PATH_FIELD, doc.getPath());
        metadata.put(Embeddings.MEDIATYPE_FIELD, doc.getMediatype());
        metadata.put(Embeddings.DOC_TITLE_FIELD, doc.getDocumentTitle());
        metadata.put(Embeddings.DOC_TYPE_FIELD, doc.getDocumentType());
        metadata.put(Embeddings.MODIFIED_FIELD, doc.getLastModified().toString());
        metadata.put(Embeddings.HELP_FLAG_FIELD, doc.isHelp() ? 1 : 0);
        if (uriid != null)
          metadata.put(Embeddings.URIID_FIELD, uriid.longValue());
        // A null group id fails here with a NullPointerException. Help articles return -1 rather
        // than null to avoid this.
        metadata.put(Embeddings.GROUP_ID_FIELD, groupid.longValue());
        metadata.put(Embeddings.GROUP_NAME_FIELD, groupName);

        // Add the segment to be embedded
        TextSegment segment = TextSegment.from(chunk.text(), metadata);
        segmentsToEmbed.add(segment);
      }
      return segmentsToEmbed;
    } catch (IOException ex) {
      throw new EmbeddingException("Embedding failed due to IO error", ex);
    }
  }

  /**
   * Creates a stable UUID for the specified document that is compatible
   * with the embedding store requirements.
   * 
   * @param doc the embeddable document
   * @param fragmentId the PSML fragment identifier
   * @param sequence PSML fragment sequence
   * @return a stable UUID for this chunk
   */
  private static UUID toUUID(Embeddable doc, String fragmentId, int sequence) {
    Long uriid = doc.getUriid();
    Long groupid = doc.getGroupid();
    // Documents with a URI id are identified by group and URI id, so the same URI in two groups
    // gets distinct ids. Documents without one fall back to their path.
    if (uriid != null)
      return StableIds.toUUID(groupid.longValue(), uriid.longValue(), fragmentId, sequence);
    return StableIds.toUUID(doc.getPath(), fragmentId, sequence);
  }

}
