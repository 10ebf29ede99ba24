// Stand-in for the VK ID SDK's failure result (com.vk.id.VKIDAuthFail).
package com.vk.id

class VKIDAuthFail
