// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.content;

/**
 * A media type ("type/subtype") in a version, stored in repositories of the named type.
 */
public final class RepositoryContentType {

	private final String mediaTypeType;
	private final String mediaTypeSubType;
	private final String repositoryTypeName;
	private final String version;

	public RepositoryContentType(String mediaTypeType, String mediaTypeSubType, String repositoryTypeName,
			String version) {
		this.mediaTypeType = mediaTypeType;
		this.mediaTypeSubType = mediaTypeSubType;
		this.repositoryTypeName = repositoryTypeName;
		this.version = version;
	}

	public String getMediaType() {
		return mediaTypeType + "/" + mediaTypeSubType;
	}

	public String getMediaTypeType() {
		return mediaTypeType;
	}

	public String getMediaTypeSubType() {
		return mediaTypeSubType;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return getMediaType() + ";version=" + version + " (" + repositoryTypeName + ")";
	}
}
