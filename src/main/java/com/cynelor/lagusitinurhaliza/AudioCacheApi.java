package com.cynelor.lagusitinurhaliza;

/** What the audio cache offers its clients; AudioCacheService implements it. */
interface AudioCacheApi {
}
