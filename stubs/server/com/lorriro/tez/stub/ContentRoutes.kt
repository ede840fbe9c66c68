package com.lorriro.tez.stub

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLConnection
import java.time.LocalDateTime

// Catalogue, competitor activity, suggestions and feedback, notifications.
// Catalogue items, competitors, feedback subjects and notifications come from the seed; reports
// and feedback are kept per user with the files that came with them. Lists are newest first.
// Catalogue documents are served from stubs/server/files under /files/ (sendFile).

internal fun StubServer.contentRoutes() {
    route("GET product/catalogue") {
        mine()
        val type = str("type")
        val host = server.baseUrl.substringBefore("FieldAppV1/")
        ok("Catalogue", "data" to server.lookup("catalogue").filter { it["type"].asString == type }.map { item ->
            item.deepCopy().apply {
                val url = get("doc_url").asString
                if (url.isNotEmpty() && !url.startsWith("http")) addProperty("doc_url", host + url)
            }
        })
    }
    route("GET competitorDetailList/{id}") {
        mine("id")
        ok("Competitors", "data" to server.lookup("competitors"))
    }
    route("POST competitor/{id}") {
        mine("id")
        mine()
        val competitor = server.lookup("competitors").firstOrNull { it["competitor_id"].asString == str("competitor_id") }
            ?: fail(400, "Unknown competitor")
        val product = opt("product_id")?.let { id ->
            competitor["productList"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["product_id"].asString == id }
                ?: fail(400, "Unknown product of ${competitor["name"].asString}")
        }
        val brand = opt("other_brand_name")
        if (competitor["name"].asString.lowercase().contains("other") && brand == null) fail(400, "other_brand_name is required")
        records("competitor") += JsonObject().apply {
            addProperty("activity_id", server.users.sumOf { server.records(it.id, "competitor").size } + 1)
            addProperty("competitor_id", competitor["competitor_id"].asString)
            addProperty("name", competitor["name"].asString)
            addProperty("product_id", product?.get("product_id")?.asString)
            addProperty("division_name", product?.get("division_name")?.asString)
            addProperty("description", str("description"))
            addProperty("other_brand_name", brand)
            addProperty("activity_type", str("activity_type"))
            addProperty("created_date", LocalDateTime.now().format(TIME))
            add("files", server.gson.toJsonTree(files))
        }
        ok("Competitor activity submitted")
    }
    route("GET competitor/{id}") {
        mine("id")
        ok("Competitor activities", "data" to records("competitor").asReversed())
    }
    route("GET user/feedback/subjects") {
        ok("Subjects", "data" to server.lookup("feedback_subjects"))
    }
    route("POST user/feedback") {
        val known = server.lookup("feedback_subjects").map { it["subject"].asString }
        val subject = str("subject")
        subject.split(", ").firstOrNull { it !in known }?.let { fail(400, "Unknown subject: $it") }
        val serial = opt("serial_number")
        if (subject.lowercase().contains("customer service") && serial == null) fail(400, "serial_number is required")
        val regNo = server.users.sumOf { server.records(it.id, "feedback").size } + 1
        records("feedback") += JsonObject().apply {
            addProperty("reg_no", regNo)
            addProperty("id", regNo)
            addProperty("subject", subject)
            addProperty("description", str("description"))
            addProperty("serial_number", serial)
            addProperty("created_date", LocalDateTime.now().format(TIME))
            add("files", server.gson.toJsonTree(files))
        }
        ok("Thank you, your feedback is registered as #$regNo")
    }
    route("GET user/feedback/{user_id}") {
        mine()
        ok("Feedback", "data" to records("feedback").asReversed())
    }
    route("GET notification/getMyNotifications") {
        mine("userId")
        val type = opt("type")
        val count = int("count")
        val mine = (server.lookup("notifications").filter { it["user_id"].asInt == userId } + records("notification"))
            .filter { type == null || it["type"].asString == type }
            .sortedByDescending { it["created_date"].asString }
        ok("Notifications", "data" to mine.drop(int("index") * count).take(count))
    }
}

/** Answers GET /files/<name> with that file of `dir`, or 404. */
internal fun sendFile(ex: HttpExchange, dir: File) {
    val file = File(dir, ex.requestURI.path.removePrefix("/files/")).takeIf { it.isFile && it.parentFile == dir }
    send(ex, file?.readBytes(), file?.let { URLConnection.guessContentTypeFromName(it.name) })
}

/** Answers with `bytes` of content type `type`, or 404 when there are none. */
internal fun send(ex: HttpExchange, bytes: ByteArray?, type: String?) {
    val body = bytes ?: "Not found".toByteArray()
    ex.responseHeaders.add("Content-Type", type ?: "text/plain")
    ex.sendResponseHeaders(if (bytes == null) 404 else 200, body.size.toLong())
    ex.responseBody.use { it.write(body) }
}
