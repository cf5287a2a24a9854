package com.solroren.lm.wmsmobile.data.model_response.claim

/**
 * An empty class with no properties, so an instance carries no data.
 */
class ClaimAddResponse
