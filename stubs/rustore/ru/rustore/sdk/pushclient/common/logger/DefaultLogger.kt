// Stand-in for the RuStore push SDK's logger (ru.rustore.sdk.pushclient.common.logger.DefaultLogger).
package ru.rustore.sdk.pushclient.common.logger

class DefaultLogger
