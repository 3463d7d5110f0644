package com.meldavan.container

/**
 * Index 0 of each list comes first. The application uses LIST_BASE_API_DOMAIN[0] as Net's host.
 */
object API {
    // 更新服务器地址, checkVersion 会拼接下载路径
    val LIST_BASE_API_DOMAIN = listOf("https://api.example", "https://api-backup.example")

    // H5 前端域名, 在已保存的 backup_domains 之后尝试
    val LIST_BASE_DOMAIN = listOf("https://h5.example", "https://h5-backup.example")
}
