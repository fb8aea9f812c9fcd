/*
 * Keeps OkHttp cookies in memory, grouped by request host, for as long as the jar instance lives.
 * saveFromResponse replaces stored cookies and loadForRequest returns the stored ones that match
 * the URL.
 */
package com.TelnoNor.ElTriunfo.network

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class MemoryCookieJar : CookieJar {
    private val cookies = ConcurrentHashMap<String, MutableList<Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val host = url.host
        val list = this.cookies.getOrPut(host) { mutableListOf() }
        // The map guards only its entries, so each host's list is locked while it is changed or
        // read.
        synchronized(list) {
            cookies.forEach { new ->
                list.removeAll { it.name == new.name && it.domain == new.domain && it.path == new.path }
                if (new.expiresAt > System.currentTimeMillis()) {
                    list.add(new)
                }
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val list = cookies[url.host] ?: return emptyList()
        synchronized(list) {
            return list.filter { it.matches(url) }
        }
    }
}
