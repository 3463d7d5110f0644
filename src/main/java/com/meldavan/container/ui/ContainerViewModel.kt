/*
 * Keeps a web container pointed at a reachable server. It tries a list of update endpoints in
 * turn, caches the version info and backup lists from the first one that answers, then resolves a
 * domain and stores it as "baseUrl" in a disk cache. Results reach observers only through the
 * LiveData fields. A loop started at construction rechecks the cached base URL and reruns the
 * version check with a reload when that URL fails. Both paths share the "cache" disk cache and
 * SharedPrefsUtil keys.
 */
package com.meldavan.container.ui

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.scopeNetLife
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.drake.net.Get
import com.google.gson.Gson
import com.meldavan.container.API
import com.meldavan.container.bean.BaseResponse
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.util.DomainManager
import com.meldavan.container.util.SharedPrefsUtil
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response

class ContainerViewModel : ViewModel() {
    /**
     * SharedPrefsUtil key for the backup list from the last successful response, which is read
     * back as extra candidates.
     */
    private val BACKUP_API = "backup_api_link"

    val healthCheck: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Posted true when the resolver callback reports no domain. It is exposed through the function
     * below.
     */
    private val isDomainAliveNull: MutableLiveData<Boolean> = MutableLiveData()
    fun isDomainAliveNull() = isDomainAliveNull

    val checkVersion: MutableLiveData<CheckUpdateBean?> = MutableLiveData()
    /**
     * This flag and the next one are set only in the catch block of resolveDomain, from the
     * exception's cause. Both are posted on each failure, so the one that did not match reads
     * false.
     */
    val connectException: MutableLiveData<Boolean?> = MutableLiveData()
    val socketTimeoutException: MutableLiveData<Boolean?> = MutableLiveData()


    val loginResponse : MutableLiveData<Response> = MutableLiveData()
    val registerResponse : MutableLiveData<Response> = MutableLiveData()


    /**
     * Holds update_api, backup_api, chat_api, img_api and baseUrl. It is shared by the periodic
     * loop and checkVersion.
     */
    val cacheDiskUtils = CacheDiskUtils.getInstance("cache")
    /**
     * Posted after resolveDomain has been launched, not after it has finished, because
     * resolveDomain starts its own coroutine.
     */
    val refreshWebview = MutableLiveData<Unit>()

    init {
        startCheckingAliveDomainPeriodic()
    }

    fun getBaseDomain(url: String): String {
        val cleanUrl = url.removeSuffix("/")
        val uri = Uri.parse(cleanUrl)
        return if (isIPAddress(cleanUrl)) {
            "${uri.scheme?.replace("https", "http")}://${uri.host}"
        } else
            "${uri.scheme}://${uri.host}"
    }

    fun checkVersion(needReload: Boolean) {
        LogUtils.d("检查版本>>>")
        // When offline, it returns without posting anything, so no refresh is emitted.
        if (!NetworkUtils.isConnected()){
            return
        }
        scopeNetLife(Dispatchers.IO) {
            val storedUpdateApi = cacheDiskUtils.getString("update_api")
            // The last working update URL is tried first, then each base domain with the download
            // path, then the saved backups. Duplicates are kept, so a repeated URL is tried twice.
            val listLinkAPI = if (storedUpdateApi!= null){
                val apiList = API.LIST_BASE_API_DOMAIN.map {
                    it + "/gov/api/download?cate_id=10&platform=2&update_method=2"
                }
                listOf(storedUpdateApi) + apiList + SharedPrefsUtil.getStringArray(BACKUP_API)
            }else{
                val apiList = API.LIST_BASE_API_DOMAIN.map {
                    it + "/gov/api/download?cate_id=10&platform=2&update_method=2"
                }
                apiList+  SharedPrefsUtil.getStringArray(BACKUP_API)
            }
            LogUtils.d("listLinkAPI "+listLinkAPI)
            for (domain in listLinkAPI) {
                try {
                    // IP hosts are downgraded to http. The IP test runs before trim, so a leading
                    // space keeps https.
                    val cleanUrl = if (isIPAddress(domain.removeSuffix("/"))){
                        domain.trim().replace("https:","http:").removeSuffix("/")
                    }else{
                        domain.trim().removeSuffix("/")
                    }
                    val resultUpdate = Get<BaseResponse<CheckUpdateBean>>(cleanUrl).await()
                    LogUtils.d("checkVersion $resultUpdate")
                    // Only code 200 ends the loop. Other codes and exceptions move on to the next
                    // candidate, and if none succeeds nothing is posted to checkVersion here.
                    if (resultUpdate.code == 200) {
                        val updateInfo = resultUpdate.data
                        checkVersion.postValue(updateInfo)
                        // Putting the working URL here places it first on the next call.
                        cacheDiskUtils.put("update_api", cleanUrl)

                        // Empty lists are skipped, so a response without backups leaves the saved
                        // ones in place.
                        updateInfo?.backup_api?.let {
                            if (it.isNotEmpty()) {
                                cacheDiskUtils.put(
                                    "backup_api",
                                    it.joinToString(", ")
                                )
                                SharedPrefsUtil.saveStringArray(BACKUP_API, it)
                            }
                        }
                        updateInfo?.chatUrl?.let {
                            if (it.isNotEmpty()) {
                                cacheDiskUtils.put("chat_api", it)
                            }
                        }
                        updateInfo?.chatImgUrl?.let {
                            if (it.isNotEmpty()) {
                                cacheDiskUtils.put("img_api", it)
                            }
                        }
                        updateInfo?.h5_api?.let {
                            if (it.isNotEmpty()) {
                                LogUtils.d(
                                    "result_h5_api ${
                                        Gson().toJson(
                                            updateInfo.h5_api
                                        )
                                    }"
                                )
                                SharedPrefsUtil.saveStringArray(
                                    "backup_domains",
                                    updateInfo.h5_api
                                )
                            }
                        }
                        break
                    }
                } catch (e: Exception) {
                    LogUtils.e("checkUpdateVersion $e")
                }
            }

            // Runs whether or not any candidate succeeded.
            resolveDomain()

            if (needReload){
                refreshWebview.postValue(Unit)
            }

        }
    }

    private fun resolveDomain() {
        scopeNetLife(Dispatchers.IO) {
            try {
                // A non-null domain is reduced to scheme and host before it is cached.
                DomainManager.resolveDomain(10) { domain ->
                    LogUtils.d("resolveDomain>>> $domain")
                    if (domain != null) {
                        val baseDomain = getBaseDomain(domain)
                         checkDomainH5(baseDomain)
                    } else {
                        isDomainAliveNull().postValue(true)
                        LogUtils.e("updateUrl >>> can not get resolveDomain")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("checkUpdateVersion $e")
                // Observers cannot tell this null apart from a successful response whose data was
                // null.
                checkVersion.postValue(null)
                connectException.postValue(e.cause is ConnectException)
                socketTimeoutException.postValue(e.cause is SocketTimeoutException)
            }
        }
    }

    // Re-checks the cached base URL once a minute and refreshes the domains when it is no longer reachable
    private fun startCheckingAliveDomainPeriodic() {
        scopeNetLife(Dispatchers.IO) {
            while (isActive) {
                try {
                    val baseUrlRaw = cacheDiskUtils.getString("baseUrl")?.trim()
                    // With no cached URL there is nothing to check, so the loop only waits.
                    if (baseUrlRaw != null) {
                        val baseUrl = getBaseDomain(baseUrlRaw)
                        if (DomainManager.isDomainAvailable(baseUrl)) {
                            LogUtils.d("Domain Alive Periodic>>> $baseUrl")
                            // Rewrites the cache in its normalized base form.
                            cacheDiskUtils.put("baseUrl", baseUrl)
                        } else {
                            // checkVersion launches its own coroutine, so this loop does not wait
                            // for it.
                            checkVersion(true)
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("startCheckingAliveDomainPeriodic>>> ${e.message}")
                    // Removing the URL stops further checks until checkDomainH5 stores a new one.
                    cacheDiskUtils.remove("baseUrl")
                    checkVersion(true)
                }
                // The wait follows every pass, including failed ones.
                delay(60_000)
            }
        }
    }

    /**
     * Stores the URL and reports healthCheck true without making any request to it.
     */
    internal fun checkDomainH5(baseUrl: String) {
        scopeNetLife(Dispatchers.IO) {
            cacheDiskUtils.put("baseUrl", baseUrl)
            viewModelScope.launch(Dispatchers.IO) {
                healthCheck.postValue(true)
            }
        }
    }
    private fun isIPAddress(input: String): Boolean {
        val ipPattern = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"
        val regex = Regex(ipPattern)
        return regex.matches(input.replace("http://", "").replace("https://", ""))
    }

    /**
     * The body, this view model and the cookie are passed to loginRequest on the IO dispatcher.
     */
    fun userLogin(cookie: String, requestBody: String){
        scopeNetLife(Dispatchers.IO){
           loginRequest(requestBody,this@ContainerViewModel,cookie)
        }
    }

    /**
     * Mirrors userLogin, but calls registerRequest.
     */
    fun userRegister(cookie: String, requestBody: String){
        scopeNetLife(Dispatchers.IO){
            registerRequest(requestBody, this@ContainerViewModel, cookie)
        }
    }



}
