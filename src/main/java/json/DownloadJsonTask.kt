package json

import app.json.upload.ApiCallTask

/**
 * Downloads the JSON answer of [url].
 */
class DownloadJsonTask(url: String) : ApiCallTask(url)
